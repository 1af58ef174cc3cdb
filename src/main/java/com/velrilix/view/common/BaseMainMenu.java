package com.velrilix.view.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.UserRestClient;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.user.ActivityRegister;

/**
 * Base of the two main menus. It sets the menu layout, whose two options the subclass fills
 * right after super.onCreate, shows the notification total in the head and offers the account
 * actions: edit profile and log out.
 */
public abstract class BaseMainMenu extends BaseActivity {

    private TextView mTxtSizeNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_main_menu);

        mTxtSizeNotification = (TextView) findViewById(R.id.txt_size_notification);

        findViewById(R.id.btn_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMainMenu.this, ActivityRegister.class);
                intent.putExtra(ActivityRegister.EXTRA_MODE, ActivityRegister.MODE_EDIT);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSession();
            }
        });
    }

    /**
     * Shows the total of pending notifications in the head; 0 or less hides it.
     */
    public void setSizeNotification(int size) {
        if (size > 0) {
            mTxtSizeNotification.setText(getString(R.string.notificaciones_total, size));
            mTxtSizeNotification.setVisibility(View.VISIBLE);
        } else {
            mTxtSizeNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the server, then RestResultReceiver.logout clears the stored session and goes back to
     * the login. A 401 answer is handled by RestResultReceiver itself, which logs out the same way.
     */
    private void closeSession() {
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(getString(R.string.cerrando_sesion), ProgressDialog.STYLE_SPINNER);
        dialog.show(getSupportFragmentManager(), "logout");
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                logout();
            }

            @Override
            public void commonBehavior() {
                dialog.dismiss();
            }
        };
        receiver.setContext(this);
        new UserRestClient().logout(receiver, this);
    }
}
