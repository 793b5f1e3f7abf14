/*
 * Launches an activity for a caller activity once a current user id is known. A Builder collects
 * the target (a class or a ready intent), an optional request code and two flags, and build()
 * creates the request, which injects its ApiKeyProvider through the caller's RoboGuice injector.
 * execute() asks the provider for the user id. When no id is stored and login is required, it
 * fetches one through an ApiRequest and launches from that request's success callback; otherwise
 * it launches at once.
 */
package com.ixtator.eisentasks.api;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Inject;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;

import roboguice.RoboGuice;

public class AuthActivityStartRequest {

    /**
     * Defaults keep the back stack and require login; the activity given here is both the launcher
     * and the context used for injection.
     */
    public static class Builder {
        private Class<? extends Activity> startActivityClass;
        private Integer requestCode;
        private Intent intent;
        private Activity activity;
        private boolean clearBackStack = false;
        private boolean requireLogin = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStartActivityClass(Class<? extends Activity> startActivityClass) {
            this.startActivityClass = startActivityClass;
            return this;
        }

        public Builder setRequestCode(Integer requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder setClearBackStack(boolean clearBackStack) {
            this.clearBackStack = clearBackStack;
            return this;
        }

        public Builder setRequireLogin(boolean requireLogin) {
            this.requireLogin = requireLogin;
            return this;
        }

        public AuthActivityStartRequest build() {
            return new AuthActivityStartRequest(this);
        }
    }

    @Inject
    private ApiKeyProvider api;
    private boolean requireLogin;

    private Class<? extends Activity> startActivityClass;
    private Integer requestCode;
    private Intent intent;
    private Activity activity;
    private boolean clearBackStack;

    private Long userId;

    private AuthActivityStartRequest(Builder builder) {
        this.startActivityClass = builder.startActivityClass;
        this.requestCode = builder.requestCode;
        this.intent = builder.intent;
        this.activity = builder.activity;
        this.clearBackStack = builder.clearBackStack;
        this.requireLogin = builder.requireLogin;

        // The api field is filled in only by this call, which runs after all builder values are
        // copied, so execute() must not run before construction finishes.
        RoboGuice.getInjector(builder.activity).injectMembers(this);
    }

    public void execute() {
        userId = api.getUserId();
        // With requireLogin false, a missing id is not fetched; the launch goes ahead and
        // startActivity writes -1 as the user id.
        if (userId == null && requireLogin) {
            new ApiRequest<Long>(activity) {

                @Override
                public Long call() throws Exception {
                    return getApi().getUserId();
                }

                @Override
                protected void onSuccess(Long t) throws Exception {
                    super.onSuccess(t);

                    userId = t;

                    // The launch is driven from onSuccess, so it waits for the fetched id; t is
                    // stored first so that startActivity sends it instead of -1.
                    startActivity();
                }
            }.execute();
        } else {
            startActivity();
        }
    }

    private void startActivity() {
        if (intent == null) {
            // A caller-supplied intent takes precedence and is changed in place by the flag and
            // extras below; startActivityClass is used only when no intent was set.
            intent = new Intent(activity, startActivityClass);
        }

        if (clearBackStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // A null id becomes -1L, so the extra is always a long and readers can test for -1.
        intent.putExtra("currentuser_id", userId == null ? -1L : userId.longValue());

        // A non-null request code switches to startActivityForResult and marks the intent with
        // for_result=true so the started activity can tell it was opened for a result.
        if (requestCode != null) {
            intent.putExtra("for_result", true);
            activity.startActivityForResult(intent, this.requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

}
