/*
 * Saves and loads the grouped tutorial video list as JSON. Writing stores the JSON as a serialized
 * String object in a private app file. Reading uses the bundled raw resource when
 * PublicConst.VideoListRevision is 1 or less; otherwise it reads the file and falls back to the
 * resource on any exception. Errors are logged, and a failed resource read returns null.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLinkGroup;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TutorialsHelper {
    private static final String TUTORIAL_FILE = "tutorial.txt";

    public static void writeTutorialContent(ArrayList<VideoLinkGroup> videoLinkGroups) {

        try {
            FileOutputStream fos = MyApplication.getAppContext().openFileOutput(TUTORIAL_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            Gson gson = new Gson();

            // The JSON is written as a serialized Java String, so it must be read back with
            // ObjectInputStream and cast to String, as getTutorialContent does.
            os.writeObject(gson.toJson(videoLinkGroups));
            os.close();
            fos.close();
        } catch(Exception ex) {
            PublicConst.LogPrint("TutorialsHelper.writeTutorialContent error.", ex, false);
        }
    }

    public static ArrayList<VideoLinkGroup> getTutorialContent() {
        ArrayList<VideoLinkGroup> videoLinkGroupArrayList = null;

        // For example, a revision of 2 reads the saved file, while 0 or 1 uses the bundled
        // resource.
        if(1 >= PublicConst.VideoListRevision) {
            videoLinkGroupArrayList = getTutorialContentFromResources();
        }
        else {
            try {
                FileInputStream fis = MyApplication.getAppContext().openFileInput(TUTORIAL_FILE);
                ObjectInputStream objectInputStream = new ObjectInputStream(fis);

                Gson gson = new Gson();
                // The TypeToken subclass keeps the generic element type so Gson builds
                // VideoLinkGroup objects rather than plain maps.
                Type type = new TypeToken<ArrayList<VideoLinkGroup>>() { }.getType();

                videoLinkGroupArrayList = gson.fromJson((String) objectInputStream.readObject(), type);
                objectInputStream.close();

            } catch (Exception ex) {
                PublicConst.LogPrint("TutorialsHelper.getTutorialContent read file error.", ex, false);
                // A missing or unreadable file falls back to the bundled list, so a caller gets
                // resource content instead of nothing.
                videoLinkGroupArrayList = getTutorialContentFromResources();
            }
        }

        return videoLinkGroupArrayList;
    }

    private static ArrayList<VideoLinkGroup> getTutorialContentFromResources() {
        ArrayList<VideoLinkGroup> videoLinkGroups = null;

        try {
            Gson gson = new Gson();

            BufferedReader reader = new BufferedReader(new InputStreamReader(MyApplication.getAppContext().getResources().openRawResource(R.raw.tutorial)));

            String line;
            StringBuilder stringBuilder = new StringBuilder();

            line = reader.readLine();
            while (line != null) {
                // readLine strips line breaks, so the lines are joined without separators; JSON
                // needs no whitespace between tokens, so the parse still works.
                stringBuilder.append(line);
                line = reader.readLine();
            }
            reader.close();

            Type type = new TypeToken <ArrayList<VideoLinkGroup>>(){}.getType();
            videoLinkGroups = gson.fromJson(stringBuilder.toString(), type);

        } catch (Exception ex) {
            PublicConst.LogPrint("TutorialsHelper.getTutorialContentFromResources read resources error.", ex, false);
        }
        // Null if reading or parsing threw, since the variable keeps its initial value.
        return videoLinkGroups;
    }
}
