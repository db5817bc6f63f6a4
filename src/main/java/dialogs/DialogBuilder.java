/*
 * Builds dialogs from one inflated layout. A Builder inflates dialog_builder, sets the title and
 * wraps the view in an AlertDialog at once, and the factories then fill in a message or an image
 * plus buttons. Buttons take the fixed slots in the order they are added.
 */
package dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bet3.downloader.R;

/**
 * The app's dialogs: a title, a message or an image, and up to two buttons that fill
 * btn_dialog_left first, then btn_dialog_right.
 */
public abstract class DialogBuilder {

    /**
     * A dialog showing the given view.
     */
    public static class ViewDialog {
        /**
         * This is the dialog's own content view, so Builder edits it directly.
         */
        protected final View view;
        protected final AlertDialog dialog;

        public ViewDialog(View view, AlertDialog dialog) {
            this.view = view;
            this.dialog = dialog;
        }

        public void show() {
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }

        public AlertDialog getDialog() {
            return dialog;
        }
    }

    public static class Builder extends ViewDialog {
        private static final int[] BUTTON_IDS = {R.id.btn_dialog_left, R.id.btn_dialog_right};
        /**
         * Index of the next free slot in BUTTON_IDS; it only grows, so a button once added cannot
         * be removed.
         */
        private int buttonCount = 0;

        Builder(Context context, int titleResId) {
            // Inflated with no parent; setView then places it inside the dialog.
            this(context, LayoutInflater.from(context).inflate(R.layout.dialog_builder, null), titleResId);
        }

        private Builder(Context context, View view, int titleResId) {
            // The AlertDialog is created here, before any message or button is set; later steps
            // only change the view it already holds.
            super(view, new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setView(view).create());
            ((TextView) view.findViewById(R.id.textView_dialog_title)).setText(titleResId);
        }

        public void setMessage(String message) {
            ((TextView) view.findViewById(R.id.textView_dialog_message)).setText(message);
        }

        /**
         * Adds the next button; a third one is ignored.
         */
        public void addButton(int textResId, View.OnClickListener listener) {
            if (buttonCount >= BUTTON_IDS.length) {
                return;
            }
            Button button = view.findViewById(BUTTON_IDS[buttonCount++]);
            button.setText(textResId);
            // Made visible here, so a slot with no added button keeps the visibility the layout
            // gives it.
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }

        /**
         * Adds a button that only closes the dialog.
         */
        public void addCancelButton(int textResId) {
            addButton(textResId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the outer dialog; no other action runs.
                    dismiss();
                }
            });
        }

        public void requestButtonFocus(int id) {
            // id must name a view inside this dialog's layout, such as one of the button ids.
            view.findViewById(id).requestFocus();
        }
    }

    /**
     * A question; the caller adds its buttons.
     */
    public static Builder createConfirm(Context context, int titleResId, int messageResId) {
        Builder builder = new Builder(context, titleResId);
        // The message is resolved to text here, since setMessage takes a string.
        builder.setMessage(context.getString(messageResId));
        return builder;
    }

    /**
     * A message with one OK button that closes it.
     */
    public static Builder createMessage(Context context, int titleResId, int messageResId) {
        Builder builder = createConfirm(context, titleResId, messageResId);
        // Uses the first slot, which leaves only the right slot for any button the caller adds.
        builder.addCancelButton(R.string.btn_ok);
        return builder;
    }

    /**
     * An image with one OK button that closes it.
     */
    public static Builder create(Context context, int titleResId, int drawableResId) {
        Builder builder = new Builder(context, titleResId);
        ImageView image = builder.view.findViewById(R.id.imageView_dialog_image);
        image.setImageResource(drawableResId);
        image.setVisibility(View.VISIBLE);
        // The message view is hidden so that only the image shows under the title.
        builder.view.findViewById(R.id.textView_dialog_message).setVisibility(View.GONE);
        // Its OK button takes the left slot.
        builder.addCancelButton(R.string.btn_ok);
        return builder;
    }
}
