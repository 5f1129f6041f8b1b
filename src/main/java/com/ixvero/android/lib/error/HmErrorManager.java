package com.ixvero.android.lib.error;

import android.app.Activity;
import android.content.Context;

import com.ixvero.android.R;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;

/**
 * Creates the app's exceptions for error codes and presents the error dialog, taking every text
 * from its delegate.
 */
public class HmErrorManager {

    private static final String TAG = HmErrorManager.class.getSimpleName();

    public interface OnFatalClickListener {
        void OnClick();
    }

    private final Context context;
    private final HmErrorDelegate delegate;

    public HmErrorManager(Context context) {
        this(context, new HmDefaultErrorDelegate(context));
    }

    public HmErrorManager(Context context, HmErrorDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * The delegate's title and description for the code, or the generic ones when it has none.
     */
    public HmException createException(int code) {
        String title = delegate.titleForCode(this, code);
        String description = delegate.descriptionforCode(this, code);
        return new HmException(code,
                title != null ? title : context.getString(R.string.hm_were_sorry),
                description != null ? description : context.getString(R.string.hm_error_completing_your_request));
    }

    /**
     * Shows the error dialog for the exception; additionalMessage, when given, goes on a line
     * below the delegate's message. The button dismisses the dialog and then calls the listener.
     */
    public HmAlertDialog presentFatalDialog(Activity activity, Exception exception, String additionalMessage,
                                            final OnFatalClickListener listener) {
        HmException hmException = exception instanceof HmException ? (HmException) exception : new HmException(exception);
        String message = delegate.messageForException(this, hmException);
        if (additionalMessage != null && additionalMessage.length() > 0) {
            message = message + "\n" + additionalMessage;
        }
        HmLog.d(TAG, "presentFatalDialog", message);

        HmAlertDialog dialog = HmAlertDialog.newInstance(delegate.titleForException(this, hmException), message,
                delegate.buttonTextForException(this, hmException));
        dialog.setPositiveClick(new HmAlertDialog.OnDialogClick() {
            @Override
            public void onClick() {
                if (listener != null) {
                    listener.OnClick();
                }
            }
        });
        dialog.show(activity);
        delegate.exceptionPresented(this, hmException);
        return dialog;
    }
}
