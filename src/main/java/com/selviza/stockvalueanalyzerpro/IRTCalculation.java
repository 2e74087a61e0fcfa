/*
 * Holds the inputs and results of a ten-year stock valuation built from current EPS, expected EPS
 * growth, a future P/E and a required rate of return, together with the number of years of
 * earnings needed to pay back the market price (IRT). It turns these figures into "good", "fair"
 * or "bad" strings that PublicConst maps to background colours. When ReadOnly is set, nothing is
 * recalculated and the result strings passed to the constructor are returned as given.
 */
package com.selviza.stockvalueanalyzerpro;

import java.io.Serializable;

public class IRTCalculation implements Serializable {
    public float RateOfReturn=0.0f;
    public float MOSPricePercent=0.0f;
    public float FutureEPSGrowth=0.0f;
    public float FuturePE=0.0f;
    public float FutureEPS=0.0f;
    public float ValuePrice=0.0f;
    public float MOSPrice=0.0f;
    public float IRT=0.0f;
    public float CurrentEPS=0.0f;
    public float MktPrice_Price=0.0f;

    /**
     * When true, RecalculateValue does nothing and the getters return the stored *_Result strings.
     */
    public boolean ReadOnly=false;

    /**
     * These strings are read only in ReadOnly mode.
     */
    public String ValuePrice_Result="";
    public String MOSPrice_Result="";
    public String IRT_Result="";

    public IRTCalculation(float RateOfReturn,
                          float MOSPricePercent,
                          float FutureEPSGrowth,
                          float FuturePE,
                          float FutureEPS,
                          float ValuePrice,
                          String ValuePrice_Result,
                          float MOSPrice,
                          String MOSPrice_Result,
                          float IRTValue,
                          String IRTResult,
                          float CurrentEPS,
                          float MktPrice,
                          boolean ReadOnly
    ){
        this.RateOfReturn = RateOfReturn;
        this.MOSPricePercent = MOSPricePercent;
        this.FutureEPSGrowth = FutureEPSGrowth;
        this.FuturePE = FuturePE;
        this.FutureEPS = FutureEPS;
        this.ValuePrice = ValuePrice;
        this.MOSPrice = MOSPrice;
        this.IRT = IRTValue;
        this.CurrentEPS = CurrentEPS;
        this.MktPrice_Price = MktPrice;
        this.ReadOnly = ReadOnly;
        this.ValuePrice_Result = ValuePrice_Result;
        this.MOSPrice_Result = MOSPrice_Result;
        this.IRT_Result = IRTResult;
    }

    public void RecalculateValue() {
        // Returns early and keeps the previous outputs when ReadOnly is set or EPS is at most
        // 0.01.
        if ((ReadOnly) || (CurrentEPS <= 0.01f) ) {
            PublicConst.LogPrint("ReadOnly || CurrentEPS <= 0.01f -> true");
            return;
        }

        // The outputs are cleared first, so they stay 0 if any of the three rate inputs below is
        // zero.
        this.FutureEPS = 0.0f;
        this.ValuePrice=0.0f;
        this.MOSPrice=0.0f;
        this.IRT=0.0f;

        if((RateOfReturn!=0.0f)&&(FutureEPSGrowth!=0.0f)&&(FuturePE!=0.0f)) {
            float MOSPercent = MOSPricePercent/100.0f;
            float EPSGrowthPercent = FutureEPSGrowth/100.0f;

            // Example: EPS 2 with 10% growth gives 2 × 1.1^10 ≈ 5.19. With P/E 15 that is 77.8,
            // and discounting at 15% gives 77.8 / 1.15^10 ≈ 19.23. A 50% margin of safety then
            // gives 9.62.
            float fEPS = (float)(CurrentEPS * Math.pow((1.0 + EPSGrowthPercent), 10.0));
            float fValuePrice = (float)(fEPS * FuturePE / Math.pow((1.0f + RateOfReturn / 100.0f), 10.0));
            float fMOSPrice = fValuePrice * (1.0f - MOSPercent);

            // Calculate Years To BreakEven
            float fIRTCalc = 0.0f;
            float fSumOfEPS = 0.0f;
            float fEPS_Break = 0.0f;


            // Counts whole years of growing EPS until their sum reaches the market price, with the
            // last year counted as a fraction. Example: EPS 2, growth 10%, price 10: the sums are
            // 2.2, 4.62 and 7.28, and year 4 adds 2.93, so IRT = 3 + 2.72 / 2.93 ≈ 3.93. The
            // result is 0 when the price is not above EPS, and it stops at 99 years.
            if(this.MktPrice_Price>this.CurrentEPS) {
                for (int y = 1; y < 100; y++) {
                    fEPS_Break = (float) (CurrentEPS * Math.pow((1.0f + EPSGrowthPercent), y));
                    if ((fSumOfEPS + fEPS_Break) >= this.MktPrice_Price) {
                        if (fEPS_Break > 0.0f) {
                            fIRTCalc += (this.MktPrice_Price - fSumOfEPS) / fEPS_Break;
                        }
                        break;
                    }
                    fSumOfEPS += fEPS_Break;
                    fIRTCalc+=1.0f;
                }
            }

            this.FutureEPS = fEPS;
            this.ValuePrice = fValuePrice;
            this.MOSPrice = fMOSPrice;
            this.IRT = fIRTCalc;
        }
    }

    public int getValuePriceBackgroundColor(){
        return PublicConst.getBackgroundColorByResult(getValuePriceColor());
    }

    /**
     * Returns "" when the price or the value is not positive. Otherwise it returns "good" when the
     * price is at most half the value, "fair" when the price is at most the value, and "bad" above
     * that. Example with value 20: price 10 gives good, 15 gives fair, 25 gives bad.
     */
    public String getValuePriceColor(){
        if(ReadOnly){
            return this.ValuePrice_Result;
        }
        if((this.MktPrice_Price<=0.0f)||(this.ValuePrice<=0.0f))return "";
        if(this.MktPrice_Price<=(this.ValuePrice/2.0d)){
            return "good";
        }
        if(this.MktPrice_Price<=this.ValuePrice){
            return "fair";
        }
        return "bad";
    }

    public int getMOSPriceBackgroundColor(){
        return PublicConst.getBackgroundColorByResult(getMOSPriceColor());
    }

    /**
     * Outside ReadOnly mode this compares the market price with ValuePrice, not MOSPrice, so it
     * always matches getValuePriceColor.
     */
    public String getMOSPriceColor(){
        if(ReadOnly){
            return this.MOSPrice_Result;
        }
        return getValuePriceColor();
    }

    public int getIRTPriceBackgroundColor(){
        return PublicConst.getBackgroundColorByResult(getIRTPriceResult());
    }

    /**
     * Outside ReadOnly mode, an IRT below 8 gives "good", above 8 up to 10 gives "fair", and
     * anything else gives "bad".
     */
    public String getIRTPriceResult()
    {
        if(ReadOnly){
            return this.IRT_Result;
        }
        if(this.IRT<8.0)return "good";
        if((this.IRT>8.0)&&(this.IRT<=10.0))return "fair";
        return "bad";

    }
}
