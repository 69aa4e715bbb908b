/*
 * Builds the Android dialogs for sending a message to another user: a plain send popup, a send
 * popup with a report tab, and an alert that opens ChargeActivity. Both send popups prefill the
 * text from ChatSocket.lastMessage and show the point cost from ChatConfig.messagePoint and
 * ChatSocket.point. On the positive button they branch on ChatSocket.status: "ok" sends, "noe" and
 * "nok" show toasts, and any other value does nothing. Normal sends pass through sendMessage,
 * which records the text, filters it and hands it to ChatMessenger. Reports bypass sendMessage and
 * go to TalkSendTask or MarketSendTask.
 */
package kr.co.brabevex.chat.message.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatMessenger;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.market.task.MarketSendTask;
import kr.co.brabevex.chat.talk.task.TalkSendTask;
import kr.co.brabevex.chat.ui.ChargeActivity;

public class MessageSendDialogs {

    /**
     * Holds the tab state of the report popup and is static, so all popups share it.
     * showSendWithReportPopup resets it, the two tab listeners toggle it, and the positive button
     * reads it at click time.
     */
    private static boolean reportMode = false;

    /**
     * Inflates popup_alert and fills its title and content with fixed text. The positive button
     * starts ChargeActivity from the given context. The negative button has no listener and only
     * closes the dialog.
     */
    public static void showChargeFailedAlert(final Context context) {
        View dialogView = View.inflate(context, R.layout.popup_alert, null);

        TextView titleView = (TextView) dialogView.findViewById(R.id.popup_title);
        TextView contentView = (TextView) dialogView.findViewById(R.id.popup_content);

        titleView.setText("\uCABD\uC9C0\uBC1C\uC1A1 \uC2E4\uD328!!");
        contentView.setText(
                "\uD3EC\uC778\uD2B8\uAC00 \uBD80\uC871\uD558\uC5EC\n"
                        + "\uCABD\uC9C0\uB97C \uBCF4\uB0B4\uC9C0 \uBABB\uD558\uC600\uC2B5\uB2C8\uB2E4.\n"
                        + "\uD3EC\uC778\uD2B8\uB97C \uCDA9\uC804\uD558\uC2E0 \uD6C4\uC5D0 \uCABD\uC9C0\uB97C \uBCF4\uB0B4\uC8FC\uC138\uC694~");

        // The inflated view gets a parent only when the dialog is created and shown, so the
        // padding reset after show() depends on this order.
        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton("\uCDA9\uC804", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ChargeActivity.class);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("\uCDE8\uC18C", null)
                .create()
                .show();

        ((View) dialogView.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Shows the send popup, filled with the last message; the point cost comes from
     * ChatConfig.messagePoint and the current points from ChatSocket.point.
     */
    public static void showSendPopup(final Context context, final String otherName,
            final String chatType, final String token, final String myInfo,
            final String targetInfo) {
        final View dialogView = View.inflate(context, R.layout.popup_send, null);

        final TextView otherTextView = (TextView) dialogView.findViewById(R.id.other);
        final EditText messageEditText = (EditText) dialogView.findViewById(R.id.message);
        final TextView pointTextView = (TextView) dialogView.findViewById(R.id.point);

        otherTextView.setText(otherName);
        // The prefill is whatever sendMessage stored last, and it stores text even when the text
        // is then rejected. A refused message therefore comes back in the next popup.
        messageEditText.setText(ChatSocket.lastMessage);

        // Both numbers are read once, when the popup opens, and are not refreshed while it stays
        // open. For example, a cost of 10 and a balance of 250 show as "10P" and "250P" in this
        // line.
        pointTextView.setText("* \uAC74\uB2F9 " + ChatConfig.messagePoint
                + "P \uCC28\uAC10\uB429\uB2C8\uB2E4. \uD604\uC7AC\uD3EC\uC778\uD2B8:"
                + ChatSocket.point
                + "P" + "\n* \uBD80\uC801\uD569 \uB0B4\uC6A9 \uC804\uC1A1\uC2DC \uC774\uC6A9\uC81C\uD55C \uB429\uB2C8\uB2E4.");

        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton("\uC804\uC1A1", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming here makes whitespace-only input count as empty.
                        String messageContent = messageEditText.getText().toString().trim();

                        // The empty check comes before the status check, so an empty message never
                        // reaches the status branches. A status other than the three listed ones
                        // produces no send and no toast, yet the dialog still closes.
                        if (messageContent.isEmpty()) {
                            Toast.makeText(context, "\uBA54\uC138\uC9C0\uB97C \uC785\uB825\uD574\uC8FC\uC138\uC694.", Toast.LENGTH_SHORT).show();
                        } else if (ChatSocket.status.equals("ok")) {
                            sendMessage(context, messageContent, token, myInfo, targetInfo,
                                    chatType);
                        } else if (ChatSocket.status.equals("noe")) {
                            // The toast embeds ChatSocket.restrictedUntil as it stands, with no
                            // formatting.
                            Toast.makeText(context, "\uC77C\uC2DC\uC801\uC73C\uB85C \uC774\uC6A9\uC774 \uC81C\uD55C\uB418\uC5C8\uC2B5\uB2C8\uB2E4.(" + ChatSocket.restrictedUntil + "\uAE4C\uC9C0)", Toast.LENGTH_SHORT).show();
                        } else if (ChatSocket.status.equals("nok")) {
                            Toast.makeText(context, "\uB85C\uADF8\uC778 \uB418\uC9C0 \uC54A\uC558\uC2B5\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("\uCDE8\uC18C", null)
                .create()
                .show();

        ((View) dialogView.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Works like showSendPopup but adds two category tabs. The send tab keeps the normal send
     * flow, and the report tab sends the text as a report with postInfo attached.
     */
    public static void showSendWithReportPopup(final Context context,
            final String otherName,
            final String chatType,
            final String token,
            final String myInfo,
            final String targetInfo,
            final String postInfo) {
        View dialogView = View.inflate(context, R.layout.popup_send_with_report,
                null);

        final TextView categorySendTextView = (TextView) dialogView.findViewById(
                R.id.category_send_tv);
        final TextView categoryReportTextView = (TextView) dialogView.findViewById(
                R.id.category_report_tv);
        final TextView otherTextView = (TextView) dialogView.findViewById(R.id.other);
        final EditText messageEditText = (EditText) dialogView.findViewById(R.id.message);
        final TextView pointTextView = (TextView) dialogView.findViewById(R.id.point);

        // The static mode may still be true from an earlier popup. Resetting it makes every new
        // popup start on the send tab.
        reportMode = false;
        otherTextView.setText(otherName);
        messageEditText.setText(ChatSocket.lastMessage);

        pointTextView.setText("* \uAC74\uB2F9 " + ChatConfig.messagePoint
                + "P \uCC28\uAC10\uB429\uB2C8\uB2E4. \uD604\uC7AC\uD3EC\uC778\uD2B8:"
                + ChatSocket.point
                + "P" + "\n* \uBD80\uC801\uD569 \uB0B4\uC6A9 \uC804\uC1A1\uC2DC \uC774\uC6A9\uC81C\uD55C \uB429\uB2C8\uB2E4.");

        categorySendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps a click on the already active tab from overwriting the typed
                // text. Switching back restores ChatSocket.lastMessage and the point line, and
                // this discards any report text typed so far.
                if (reportMode) {
                    reportMode = false;
                    categorySendTextView.setBackgroundResource(R.color.lightOrange);
                    categoryReportTextView.setBackgroundResource(R.color.grayOrange);

                    messageEditText.setText(ChatSocket.lastMessage);
                    pointTextView.setText("* \uAC74\uB2F9 " + ChatConfig.messagePoint
                            + "P \uCC28\uAC10\uB429\uB2C8\uB2E4. \uD604\uC7AC\uD3EC\uC778\uD2B8:"
                            + ChatSocket.point + "P"
                            + "\n* \uBD80\uC801\uD569 \uB0B4\uC6A9 \uC804\uC1A1\uC2DC \uC774\uC6A9\uC81C\uD55C \uB429\uB2C8\uB2E4.");
                }
            }
        });

        categoryReportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering report mode clears the text box and replaces the point line with a
                // report prompt. The tab colours are swapped the other way round from the send
                // tab.
                if (!reportMode) {
                    reportMode = true;
                    categorySendTextView.setBackgroundResource(R.color.grayOrange);
                    categoryReportTextView.setBackgroundResource(R.color.lightOrange);

                    messageEditText.setText("");
                    pointTextView.setText("* \uC2E0\uACE0\uB0B4\uC6A9\uC744 \uC801\uC5B4\uC8FC\uC2ED\uC2DC\uC624.\n");
                }
            }
        });

        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton("\uC804\uC1A1", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String messageContent = messageEditText.getText().toString().trim();

                        if (messageContent.isEmpty()) {
                            Toast.makeText(context, "\uBA54\uC138\uC9C0\uB97C \uC785\uB825\uD574\uC8FC\uC138\uC694.", Toast.LENGTH_SHORT).show();
                        } else if (ChatSocket.status.equals("ok")) {
                            // The mode is read when the button is pressed, so the tab active at
                            // that moment decides between send and report. A report does not
                            // update ChatSocket.lastMessage.
                            if (!reportMode) {
                                sendMessage(context, messageContent, token, myInfo, targetInfo,
                                        chatType);
                            } else {
                                // The report goes to the part of the target info before the first "///".
                                String targetId = targetInfo.split("///")[0];

                                // A chatType other than "Talk" or "Market" falls through both
                                // branches, so the report is not sent and no toast appears. If
                                // targetInfo contains no "///", split returns the whole string as
                                // targetId.
                                if (chatType.equals("Talk")) {
                                    // A report is sent straight through the task with postInfo,
                                    // so it skips the pattern and 500-character checks in
                                    // sendMessage.
                                    new TalkSendTask(context, targetId, postInfo,
                                            messageContent, null).execute(null, null, null);
                                } else if (chatType.equals("Market")) {
                                    // Takes the same arguments as the Talk branch, but the report
                                    // goes through the market task.
                                    new MarketSendTask(context, targetId, postInfo,
                                            messageContent, null).execute(null, null, null);
                                }
                            }
                        } else if (ChatSocket.status.equals("noe")) {
                            Toast.makeText(context, "\uC77C\uC2DC\uC801\uC73C\uB85C \uC774\uC6A9\uC774 \uC81C\uD55C\uB418\uC5C8\uC2B5\uB2C8\uB2E4.(" + ChatSocket.restrictedUntil + "\uAE4C\uC9C0)", Toast.LENGTH_SHORT).show();
                        } else if (ChatSocket.status.equals("nok")) {
                            Toast.makeText(context, "\uB85C\uADF8\uC778 \uB418\uC9C0 \uC54A\uC558\uC2B5\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("\uCDE8\uC18C", null)
                .create()
                .show();

        ((View) dialogView.getParent()).setPadding(0, 0, 0, 0);
    }

    /**
     * Stores the trimmed text as ChatSocket.lastMessage before any check. It then rejects a
     * pattern match or a length over 500 with a toast, and only text that passes both reaches
     * ChatMessenger.
     */
    private static void sendMessage(Context context, String messageContent,
            String token, String myInfo, String targetInfo, String chatType) {
        String trimmedContent = messageContent.trim();
        // Saving before validation lets a rejected message reappear as the prefill of the next
        // popup.
        ChatSocket.lastMessage = trimmedContent;

        // find() matches anywhere in the text, so a single matching substring rejects the whole
        // message. When no pattern is loaded, this check is skipped.
        if (ChatSocket.pattern != null && ChatSocket.pattern.matcher(trimmedContent).find()) {
            Toast.makeText(context, "\uBD80\uC801\uD569 \uB0B4\uC6A9\uC785\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show();
        } else if (trimmedContent.length() > 500) {
            // Length counts UTF-16 chars after trimming: 500 passes and 501 is rejected.
            Toast.makeText(context, "\uCABD\uC9C0\uB294 500\uC790 \uC774\uB0B4\uB85C \uC4F8 \uC218 \uC788\uC2B5\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show();
        } else {
            // The messenger is built with the token and then given both info strings and the typed
            // content before sendMessage() is called.
            ChatMessenger chatMessenger = new ChatMessenger(context, token);
            chatMessenger.setMyInfo(myInfo);
            chatMessenger.setTargetInfo(targetInfo);
            chatMessenger.setMessageContent(chatType, trimmedContent);
            chatMessenger.sendMessage();
        }
    }
}
