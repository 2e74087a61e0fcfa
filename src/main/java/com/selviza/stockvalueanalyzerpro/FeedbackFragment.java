/*
 * Lets the user write a feedback message, sends it through CommonHelper.SendFeedback and reports
 * the outcome in an alert dialog. sendFeedback validates the address and body, then disables the
 * inputs and shows progress while the call runs. The callback picks the alert text, and showAlert
 * re-enables the inputs. Field text and any pending alert are copied into an inner State object,
 * which is saved in the application-wide map under the class's simple name. The constructor
 * restores it, so a recreated fragment refills its views and shows the pending alert again.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.FeedbackMessage;

public class FeedbackFragment extends Fragment {
    EditText from;
    EditText subject;
    EditText feedbackText;
    private AlertDialog dialog;
    private String alertHeader;
    private String alertText;
    private ProgressBar progressBar;
    /**
     * Set only when the service returned "TRUE"; it tells the OK handler to clear the subject and
     * body.
     */
    private boolean success_message;
    /**
     * These hold the input text between onSaveInstanceState and the next onCreateView; a non-null
     * fromTextValue means saved text exists.
     */
    private String fromTextValue;
    private String subjectValue;
    private String messageValue;

    public FeedbackFragment() {
        State state = (State)MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (state != null) {
            state.Restore(this);
        }
    }

    public void sendFeedback() {
        alertHeader = null;
        alertText = null;
        success_message = false;

        // The address is trimmed only for this check; the message below uses the untrimmed text.
        Boolean emailResult = Patterns.EMAIL_ADDRESS.matcher(from.getText().toString().trim()).matches();
        if (!emailResult) {
            alertHeader = getString(R.string.wrong_email_header);
            alertText = getString(R.string.wrong_email_text);
            showAlert();
            return;
        }

        if (feedbackText.getText().toString().trim().length() == 0) {
            alertHeader = getString(R.string.empty_feedback_text_header);
            alertText = getString(R.string.empty_feedback_text_text);
            showAlert();
            return;
        }

        FeedbackMessage feedbackMessage = new FeedbackMessage();
        // The same address text is used as both the user name and the email.
        feedbackMessage.userName = feedbackMessage.userEmail = from.getText().toString();
        feedbackMessage.subj = subject.getText().toString();
        feedbackMessage.body = feedbackText.getText().toString().trim();

        progressBar.setVisibility(View.VISIBLE);

        from.setEnabled(false);
        subject.setEnabled(false);
        feedbackText.setEnabled(false);
        // Reset so that the first no-network failure of this send shows its alert.
        PublicConst.setNoInternetConnectionMessageShown(false);

        CommonHelper.SendFeedback(feedbackMessage, new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception ex) {
                // The user has left the screen: nothing is shown
                if (getActivity() == null)
                    return;

                if (ex != null) {
                    if (ex instanceof NoNetworkConnectionException) {
                        // Once the no-network alert has been shown, later no-network failures
                        // return here without showing another one.
                        if (PublicConst.isNoInternetConnectionMessageShown())
                            return;

                        PublicConst.setNoInternetConnectionMessageShown(true);
                        alertHeader = getString(R.string.message_not_sent);
                        // The exception's own message becomes the alert text.
                        alertText = ex.getMessage();
                    } else {
                        alertHeader = getString(R.string.message_not_sent);
                        alertText = getString(R.string.message_not_sent_text);
                    }
                } else {
                    // Only the string "TRUE" counts as success; any other result is a refusal.
                    if (((String) result).equals("TRUE")) {
                        PublicConst.LastUsedEmail = from.getText().toString();
                        // Persists the address just used, so onCreateView pre-fills it next time.
                        SettingsHelper.SaveSettings();

                        alertHeader = getString(R.string.message_sent);
                        alertText = getString(R.string.message_sent_text);
                        success_message = true;
                    } else {
                        alertHeader = getString(R.string.message_not_sent);
                        alertText = getString(R.string.message_not_sent_text);
                    }
                }

                showAlert();
            }
        });
    }

    private void showAlert() {
        // Undoes the busy state set in sendFeedback before the alert appears.
        progressBar.setVisibility(View.INVISIBLE);

        from.setEnabled(true);
        subject.setEnabled(true);
        feedbackText.setEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(alertHeader).setMessage(alertText).setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // After a successful send the subject and body are cleared, but
                                // the address is kept for the next message.
                                if (success_message) {
                                    success_message = false;

                                    subject.setText("");
                                    feedbackText.setText("");
                                }
                                // Clearing the alert strings stops onCreateView from showing this
                                // alert again after recreation.
                                alertHeader = null;
                                alertText = null;

                                dialog.cancel();
                                FeedbackFragment.this.dialog = null;
                            }
                        }
                );

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the send item is missing keeps the menu from getting duplicate send
        // items.
        if (menu.findItem(R.id.menu_send_toolbar) == null) {
            inflater.inflate(R.menu.feedback_fragment, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_send_toolbar) {
            sendFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_feedback, container, false);
        getActivity().setTitle(getString(R.string.title_activity_feedback));
        setHasOptionsMenu(true);

        from = (EditText) rootView.findViewById(R.id.feedback_from);
        subject = (EditText) rootView.findViewById(R.id.feedback_subject);
        feedbackText = (EditText) rootView.findViewById(R.id.feedback_text);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        // The last used address is the default; saved text below overrides it.
        from.setText(PublicConst.LastUsedEmail);

        Bundle args = getArguments();
        // Saved text takes priority over the arguments; the EXTRA_START_DATA argument pre-fills
        // only the body, and only when no saved text exists.
        if (fromTextValue != null) {
            from.setText(fromTextValue);
            subject.setText(subjectValue);
            feedbackText.setText(messageValue);
        } else if (args != null) {
            if (args.containsKey("EXTRA_START_DATA")) {
                feedbackText.setText(args.getString("EXTRA_START_DATA"));
            }
        }

        //When device was rotated while dialog was displayed, show it again
        if (alertText != null && alertText.length() > 0) {
            showAlert();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // from is null when the view was never created, and then the values saved earlier are
        // kept.
        if (from != null) {
            fromTextValue = from.getText().toString();
            subjectValue = subject.getText().toString();
            messageValue = feedbackText.getText().toString();
        }

        // State's field initializers copy the outer fields when it is built, so the text must be
        // copied above first.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), new State());

        if (dialog != null) {
            // Cancelling here does not run the OK handler, so alertHeader and alertText stay set
            // and onCreateView shows the alert again after recreation.
            dialog.cancel();
            dialog = null;
        }

        super.onSaveInstanceState(outState);
    }

    private class State {
        public State () {

        }

        /**
         * Each field snapshots the matching fragment field at construction, and Restore copies
         * them back.
         */
        public String fromAddress = fromTextValue;
        public String subject_text = subjectValue;
        public String feedback_text = messageValue;
        public boolean successMessage = success_message;
        public String alert_header = alertHeader;
        public String alert_text = alertText;

        public void Restore(FeedbackFragment fragment) {
            fragment.fromTextValue = this.fromAddress;
            fragment.subjectValue = this.subject_text;
            fragment.messageValue = this.feedback_text;
            fragment.success_message = this.successMessage;
            fragment.alertHeader = this.alert_header;
            fragment.alertText = this.alert_text;
        }
    }
}
