/*
 * Shows a cargo received as a Serializable intent extra and lets the shipper enter a price and
 * send a proposal for it through ProposalRestClient. onCreate reads the extra before initViews,
 * which dereferences the cargo and its client throughout. On a successful result the activity
 * returns RESULT_OK to its caller and closes; the close icon finishes without setting a result.
 */
package com.velrilix.view.user.shipper;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.ProposalRestClient;
import com.velrilix.view.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SendProposalActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller must put the Cargo; if it is absent, mCargo is null
     * and initViews throws a NullPointerException.
     */
    public static final String PARAM_CARGO = "cargo";

    private Cargo mCargo;

    private ProposalRestClient mProposalRestClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCargo = (Cargo) getIntent().getSerializableExtra(PARAM_CARGO);
        mProposalRestClient = new ProposalRestClient();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_send_proposal);

        ImageView ivClient = (ImageView) findViewById(R.id.iv_user);
        // Uses the same lookup as the list rows: a file in internal storage named by the client
        // id, or the placeholder drawable if that file does not exist.
        File file = new File(getFilesDir(), mCargo.getClient().getId());
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ivClient.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ivClient.setImageResource(R.drawable.client_placeholder);
        }

        TextView txtName = (TextView) findViewById(R.id.tvNameSurname);
        TextView txtStart = (TextView) findViewById(R.id.txt_start_value);
        TextView txtFinish = (TextView) findViewById(R.id.txt_finish_value);
        TextView txtType = (TextView) findViewById(R.id.txt_type_value);
        TextView txtWeight = (TextView) findViewById(R.id.txt_weight);
        TextView txtDeliver = (TextView) findViewById(R.id.txt_deliver_value);
        TextView txtComents = (TextView) findViewById(R.id.txtComment);

        txtName.setText(mCargo.getClient().getNameSurname());
        txtStart.setText(mCargo.getCityStart().getDescription());
        txtFinish.setText(mCargo.getCityFinish().getDescription());
        txtType.setText(mCargo.getTypeCargo());
        // The weight is truncated before display, so 8.9 shows as "8 Ton".
        txtWeight.setText(String.valueOf((int)mCargo.getWeight()).concat(" Ton"));
        txtDeliver.setText(mCargo.getDeliverAtString());
        txtComents.setText(mCargo.getComments());

        final EditText txtPrice = (EditText) findViewById(R.id.txt_price);
        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A decimal comma is read as a point; an empty or non-numeric price marks the field.
                float price;
                try {
                    // For example, "1500,50" becomes "1500.50" and parses to 1500.5. "1.500,5"
                    // becomes "1.500.5" and is rejected, so the field is marked with an error.
                    price = Float.valueOf(txtPrice.getText().toString().replace(',', '.'));
                } catch (NumberFormatException e) {
                    txtPrice.setError("Ingrese el precio");
                    return;
                }
                // Only handleOkResult acts: it sets RESULT_OK so the caller can tell the proposal
                // was sent, then closes the screen.
                RestResultReceiver receiver = new RestResultReceiver() {
                    @Override
                    public void commonBehavior() {

                    }

                    @Override
                    public void handleOkResult(Bundle resultData) {
                        setResult(RESULT_OK);
                        finish();
                    }
                };
                receiver.setContext(SendProposalActivity.this);
                // The parsed float and the cargo id are sent, and the activity stays open until
                // the receiver gets a success result.
                mProposalRestClient.sendProposal(SendProposalActivity.this, receiver, price, mCargo.getId());
            }
        });

        ImageView btnCerrar = (ImageView) findViewById(R.id.iv_cerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here leaves the activity result at its default, RESULT_CANCELED.
                finish();
            }
        });
    }
}
