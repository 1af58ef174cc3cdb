package com.velrilix.view.user.client;

import android.os.Bundle;
import android.view.View;

import com.velrilix.R;
import com.velrilix.view.BaseActivity;

/**
 * Shown once a cargo was created. AddCargoActivity has already finished, so closing this screen
 * leaves the client back on the menu.
 */
public class CargoCreatedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargo_created);

        findViewById(R.id.btn_back_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
