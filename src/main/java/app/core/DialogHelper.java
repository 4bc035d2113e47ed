/*
 * Builds Android dialogs and toasts so they can be requested from any thread. Each method that
 * shows something posts its work to the UI thread of MainActivity.instance and returns
 * immediately. Button handlers use SafeDialogClickListener and call only callbacks that are not
 * null. Methods that may need to close their dialog later return an Action whose call() dismisses
 * it through a DialogHolder, which the UI-thread task fills in after show(). Most public methods
 * are thin presets over showInputDialogFull, createDialogHandle or showCustomDialog. DialogBuilder
 * collects settings fluently, and show2 then builds a two-button dialog from them.
 */
package app.core;

import app.cards.Action;
import app.cards.Callback;
import app.cards.CheckListAdapter;
import app.cards.SafeDialogClickListener;
import app.cards.StringCallback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galleto.gms.activities.MainActivity;

public abstract class DialogHelper {

    /**
     * Mutable box shared between the UI-thread task and the returned Action. The dialog field
     * stays null until that task runs, so a dismissal requested earlier does nothing.
     */
    static class DialogHolder {
        AlertDialog dialog = null;

        /**
         * Skips dialogs that are not yet created or already hidden, and swallows any exception
         * thrown by dismiss.
         */
        void dismissDialog() {
            try {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The message is parsed as HTML. The dialog cannot be cancelled by back press or an outside
     * touch, so its one button is the only way out, and that button runs finishCallback when one
     * is given.
     */
    public static void showHtmlDialog(final String infoHtml, final String closeBtnText, final Callback finishCallback) {
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setCancelable(false);
            builder.setMessage(Html.fromHtml(infoHtml));
            builder.setPositiveButton(closeBtnText, new SafeDialogClickListener() {
                @Override
                public void onSafeClick(DialogInterface dialog, int which) {
                    if (finishCallback != null) {
                        finishCallback.call();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Make the textview clickable. Must be called after show()
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        });
    }

    /**
     * Simple input preset: no optional title, no typing filters, non-password input and only a
     * positive button.
     */
    public static void showInputDialog(String title, String prefill, int maxLength, String positiveBtn, StringCallback positiveCallback) {
        showInputDialogFull(null, title, prefill, maxLength, -1, null, false, positiveBtn, null,null, positiveCallback, null, null);
    }

    /**
     * maxLength > 0 installs a hard length filter. truncateDuringTyping >= 0 and a non-null
     * removeLiteralDuringTyping instead rewrite the text after each change. All three button
     * callbacks receive the field's current text.
     */
    public static void showInputDialogFull(String optionalTitle, String title, String prefill, int maxLength, int truncateDuringTyping, final String removeLiteralDuringTyping, boolean isPassword, String positiveBtn, String neutralBtn, String negativeBtn, StringCallback positiveCallback, StringCallback neutralCallback, StringCallback negativeCallback) {
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            if (optionalTitle != null) {
                builder.setTitle(optionalTitle);
            }
            builder.setMessage(title);
            final EditText text = new EditText(MainActivity.instance);
            // isPassword only switches capitalization from sentence case to all caps; no other
            // input variation is set.
            int inputType = InputType.TYPE_CLASS_TEXT | (isPassword ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            text.setInputType(inputType);
            // The watcher is attached only when at least one of the two typing rules is active.
            if (truncateDuringTyping >= 0 || removeLiteralDuringTyping != null) {
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String filtered = null;
                        // Removes the literal, for example "-" turns "ab-c" into "abc" with the
                        // cursor at the end. The rewrite here is skipped when the result would
                        // still exceed the truncate limit, and the block below then does the cut.
                        if (removeLiteralDuringTyping != null) {
                            filtered = s.toString();
                            if (filtered.contains(removeLiteralDuringTyping)) {
                                filtered = filtered.replace(removeLiteralDuringTyping, "");
                                if (truncateDuringTyping < 0 || filtered.length() <= truncateDuringTyping) {
                                    // setText fires this listener again. The second pass finds no
                                    // literal and nothing over the limit, so the recursion stops
                                    // after one round.
                                    text.setText(filtered);
                                    text.setSelection(filtered.length());
                                }
                            }
                        }
                        if (truncateDuringTyping >= 0) {
                            if (filtered == null) filtered = s.toString();
                            // Truncation example: a limit of 4 turns "abcdef" into "abcd". Because
                            // filtered already has the literal removed, both rules are applied in
                            // one rewrite.
                            if (filtered.length() > truncateDuringTyping) {
                                String smaller = filtered.substring(0, truncateDuringTyping);
                                text.setText(smaller);
                                text.setSelection(smaller.length());
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            // LengthFilter refuses input beyond maxLength outright, whereas truncateDuringTyping
            // cuts the text after the change has happened.
            if (maxLength > 0) {
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(maxLength);
                text.setFilters(filters);
            }
            // The prefill is set after the filters and watcher are installed, so it passes through
            // them as well. The cursor is placed at the prefill's length, or at 0 for a null
            // prefill.
            text.setText(prefill);
            text.setSelection(prefill != null ? prefill.length() : 0);
            builder.setView(text);
            builder.setPositiveButton(positiveBtn, new SafeDialogClickListener() {
                @Override
                public void onSafeClick(DialogInterface dialog, int which) {
                    if (positiveCallback != null) {
                        positiveCallback.accept(text.getText().toString());
                    }
                }
            });
            // Neutral and negative buttons are added only when they have a label. A null callback
            // still lets the button close the dialog.
            if (neutralBtn != null) {
                builder.setNeutralButton(neutralBtn, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        if (neutralCallback != null) {
                            neutralCallback.accept(text.getText().toString());
                        }
                    }
                });
            }
            if (negativeBtn != null) {
                builder.setNegativeButton(negativeBtn, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        if (negativeCallback != null) {
                            negativeCallback.accept(text.getText().toString());
                        }
                    }
                });
            }
            Dialog soft = builder.create();
            // Requests that the soft keyboard open as soon as the dialog is shown.
            soft.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            soft.show();
        });
    }

    /**
     * Passes maxLength -1, so no length filter is installed.
     */
    public static void showLimitedInputDialog(String title, String prefill, String okBtn, StringCallback okCallback) {
        showInputDialog(title, prefill, -1, okBtn, okCallback);
    }

    /**
     * Cancelable list backed by an adapter. choiceCallbacks is indexed by row position, so it
     * needs an entry for every adapter row.
     */
    public static Action showChoiceDialog(String title, CheckListAdapter adapter, Callback[] choiceCallbacks, Callback cancelCallback) {
        return createDialogHandle(title, null, adapter, null, choiceCallbacks, cancelCallback, true);
    }

    public static Action showCancelableChoiceDialog(String title, CheckListAdapter adapter, Callback[] choiceCallbacks, Callback cancelCallback, boolean cancelable) {
        return createDialogHandle(title, null, adapter, null, choiceCallbacks, cancelCallback, cancelable);
    }

    /**
     * Items plus a custom view, not cancelable and with no cancel callback. It closes when an item
     * is picked or when the returned Action is called.
     */
    public static Action showItemsWithViewDialog(String title, String[] items, View customView, Callback[] choiceCallbacks) {
        return createDialogHandle(title, items, null, customView, choiceCallbacks, null, false);
    }

    public static Action showItemsDialog(String title, String[] items, Callback[] choiceCallbacks, Callback cancelCallback) {
        return createDialogHandle(title, items, null, null, choiceCallbacks, cancelCallback, true);
    }

    /**
     * Shared builder for the list dialogs. items takes precedence over adapter, and with neither
     * only the title and view are shown. The returned Action can be called at any time: before the
     * UI task has run, it finds holder.dialog null and does nothing.
     */
    private static Action createDialogHandle(final String title, final String[] items, final CheckListAdapter adapter, final View customView, final Callback[] choiceCallbacks, final Callback cancelCallback, final boolean cancelable) {
        final DialogHolder holder = new DialogHolder();
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setCancelable(cancelable);
            builder.setTitle(title);
            if (customView != null) {
                builder.setView(customView);
            }
            if (items != null) {
                builder.setItems(items, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        // which is the tapped row, so choiceCallbacks needs a non-null entry at
                        // every row index.
                        choiceCallbacks[which].call();
                    }
                });
            } else if (adapter != null) {
                builder.setAdapter(adapter, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        choiceCallbacks[which].call();
                    }
                });
            }
            AlertDialog dialog = builder.create();
            // Runs on back press or an outside touch, not when an item is picked, since picking
            // dismisses the dialog rather than cancelling it.
            if (cancelCallback != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCallback.call();
                    }
                });
            }
            dialog.show();
            // Stored after show(), so the returned Action can dismiss the dialog from this point
            // on.
            holder.dialog = dialog;
        });
        return new Action() {
            @Override
            public void call() {
                holder.dismissDialog();
            }
        };
    }

    /**
     * Both this preset and showMessageDialog forward to showCustomDialog without a title.
     */
    public static void showViewDialog(String msg, View view, String okBtn, Callback finished) {
        showCustomDialog(null, msg, view, okBtn, finished);
    }

    public static void showMessageDialog(final String infoString, final String okBtn, final Callback finished) {
        showCustomDialog(null, infoString, null, okBtn, finished);
    }

    /**
     * Non-cancelable dialog with one button. The title, message and view are each optional, and
     * finished runs only when the button is pressed.
     */
    public static void showCustomDialog(String optionalTitle, String infoString, View optionalView, String okBtn, Callback finished) {
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setCancelable(false);
            if (optionalTitle != null) {
                builder.setTitle(optionalTitle);
            }
            if (infoString != null) {
                builder.setMessage(infoString);
            }
            if (optionalView != null) {
                builder.setView(optionalView);
            }
            builder.setPositiveButton(okBtn, new SafeDialogClickListener() {
                @Override
                public void onSafeClick(DialogInterface dialog, int which) {
                    if (finished != null) {
                        finished.call();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    public static void showTitledMessageDialog(String title, String infoString, String okBtn, Callback finished) {
        showCustomDialog(title, infoString, null, okBtn, finished);
    }

    /**
     * selectedItems serves as both the initial state and the result. Each toggle writes into the
     * caller's array, so okCallback can read the final choice from it.
     */
    public static Action showMultiChoiceDialog(String title, View customView, String[] items, boolean[] selectedItems, String okBtnName, final boolean allowEmpty, Callback okCallback, Callback cancelCallback) {
        final DialogHolder holder = new DialogHolder();
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setCancelable(true);
            if (title != null) {
                builder.setTitle(title);
            }
            if (customView != null)
                builder.setView(customView);
            builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The array is updated first so that the scan below sees the new state. For
                    // example, unticking the only ticked item makes hasCheckedItems false.
                    selectedItems[which] = isChecked;
                    // Check if at least one item is selected
                    boolean hasCheckedItems = false;
                    for (int i = 0; i < selectedItems.length; i++) {
                        if (selectedItems[i]) {
                            hasCheckedItems = true;
                            break;
                        }
                    }
                    // Enable/disable positive button based on selection
                    if (!allowEmpty) {
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasCheckedItems);
                    }
                }
            });
            builder.setPositiveButton(okBtnName, new SafeDialogClickListener() {
                @Override
                public void onSafeClick(DialogInterface dialog, int which) {
                    if (okCallback != null) {
                        okCallback.call();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            if (cancelCallback != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelCallback.call();
                    }
                });
            }
            dialog.show();
            // As in createDialogHandle, the holder is filled only after show().
            holder.dialog = dialog;
        });
        return new Action() {
            @Override
            public void call() {
                holder.dismissDialog();
            }
        };
    }

    public static void showTimedMessage(final String message, final long duration) {
        showTimedMessageWithCallback(message, duration, null);
    }

    /**
     * Non-cancelable message with no buttons. It closes itself duration milliseconds after it
     * appears and then runs callback.
     */
    public static void showTimedMessageWithCallback(final String message, final long duration, final Callback callback) {
        MainActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.instance);
            builder2.setCancelable(false);
            builder2.setMessage(message).setCancelable(
                    false);
            AlertDialog dialog = builder2.create();
            // The Handler is created inside onShow, which runs on the UI thread, so the delayed
            // dismissal and callback run there too.
            dialog.setOnShowListener(dialog1 -> new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.call();
                    }
                }
            }, duration));
            dialog.show();
        });
    }

    public static void showToast(final String text) {
        // Long-duration toast, posted to the UI thread like the dialogs.
        MainActivity.instance.runOnUiThread(() -> Toast.makeText(MainActivity.instance, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Collects settings for a two-button dialog; nothing is shown until show2, and each setter
     * returns this for chaining. The two constructors differ only in which content they fill, and
     * setCustomView can add a view to a message dialog.
     */
    public static class DialogBuilder {
        private String message;
        private String negativeLabel;
        private String positiveLabel;
        private String title;
        private View customView;
        private Callback cancelAction;
        private Callback negativeAction;
        private Callback positiveAction;
        /**
         * Style codes read by styleButton: 0 keeps the default look, while 1 and 2 select the
         * variants handled there.
         */
        private int negativeStyle;
        private int positiveStyle;
        /**
         * These flags disable a button after the dialog is shown, which is applied in onShow.
         */
        private boolean disableNegative;
        private boolean disablePositive;
        private boolean htmlMessage;

        public DialogBuilder(String message, String positiveLabel, String negativeLabel) {
            this.message = message;
            this.positiveLabel = positiveLabel;
            this.negativeLabel = negativeLabel;
        }

        public DialogBuilder(View customView, String positiveLabel, String negativeLabel) {
            this.customView = customView;
            this.positiveLabel = positiveLabel;
            this.negativeLabel = negativeLabel;
        }

        public DialogBuilder setDisableNegative(boolean disableNegative) {
            this.disableNegative = disableNegative;
            return this;
        }

        public DialogBuilder setHtmlMessage() {
            this.htmlMessage = true;
            return this;
        }

        public DialogBuilder setCancelAction(Callback cancelAction) {
            this.cancelAction = cancelAction;
            return this;
        }

        public DialogBuilder setNegativeAction(Callback negativeAction) {
            this.negativeAction = negativeAction;
            return this;
        }

        public DialogBuilder setPositiveAction(Callback positiveAction) {
            this.positiveAction = positiveAction;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * Styles 1 and 2 each set a drawable background and a text color: white for 1, and #fc6969
         * for 2. Any other value leaves the button unchanged.
         */
        private void styleButton(int style, Button button) {
            if (style == 1) {
                button.setBackgroundResource(2131230984);
                button.setTextColor(Color.WHITE);
            } else if (style == 2) {
                button.setBackgroundResource(2131230985);
                button.setTextColor(Color.parseColor("#fc6969"));
            }
        }

        /**
         * Builds and shows the dialog on the UI thread and returns an Action that dismisses it.
         * Cancelling by back press or an outside touch is allowed only when a cancel action has
         * been set.
         */
        public Action show2() {
            final DialogHolder holder = new DialogHolder();
            MainActivity.instance.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                builder.setCancelable(cancelAction != null);
                if (title != null) {
                    builder.setTitle(title);
                }
                if (message != null) {
                    builder.setMessage(htmlMessage ? Html.fromHtml(message) : message);
                }
                if (customView != null) {
                    builder.setView(customView);
                }
                builder.setPositiveButton(positiveLabel, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        if (positiveAction != null) {
                            positiveAction.call();
                        }
                    }
                });
                builder.setNegativeButton(negativeLabel, new SafeDialogClickListener() {
                    @Override
                    public void onSafeClick(DialogInterface dialog, int which) {
                        if (negativeAction != null) {
                            negativeAction.call();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                if (cancelAction != null) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelAction.call();
                        }
                    });
                }
                // The show listener is installed only when some button needs changing. The buttons
                // can be fetched only after show(), so the changes are made in onShow.
                if (disablePositive || disableNegative || positiveStyle > 0 || negativeStyle > 0) {
                    //Modify buttons
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog1) {
                            AlertDialog dialog = (AlertDialog) dialog1;
                            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            if (disablePositive) {
                                positive.setEnabled(false);
                            }
                            if (disableNegative) {
                                negative.setEnabled(false);
                            }
                            styleButton(positiveStyle, positive);
                            styleButton(negativeStyle, negative);
                        }
                    });
                }
                dialog.show();
                // Link handling is needed only when the message was parsed as HTML.
                if (htmlMessage) {
                    // Make the textview clickable. Must be called after show()
                    ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                }
                // Filled after show(), so a dismissal requested earlier does nothing.
                holder.dialog = dialog;
            });
            return new Action() {
                @Override
                public void call() {
                    holder.dismissDialog();
                }
            };
        }

        /**
         * Negative style 2 is the variant styleButton pairs with #fc6969 text.
         */
        public DialogBuilder setNegativeStyleDanger() {
            this.negativeStyle = 2;
            return this;
        }

        public DialogBuilder setPositiveStyleDefault() {
            this.positiveStyle = 1;
            return this;
        }

        public DialogBuilder setPositiveStyleDanger() {
            this.positiveStyle = 2;
            return this;
        }
    }
}
