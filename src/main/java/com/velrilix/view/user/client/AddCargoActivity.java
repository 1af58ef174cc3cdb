/*
 * Lets a client create a cargo request. Vehicle types are fetched from the server into the
 * spinner, and the origin and destination fields suggest places whose coordinates are resolved in
 * the background. The date and time fields both edit the single Calendar mDeliveredAt through
 * onDateSet and onTimeSet. The find button runs fieldsRequired, then dateValid, then createCargo,
 * which builds a Cargo with two City objects and posts it; a successful reply opens
 * CargoCreatedActivity and closes this form.
 */
package com.velrilix.view.user.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.City;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.CargoRestClient;
import com.velrilix.rest.client.ShipperRestClient;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.common.DateListener;
import com.velrilix.view.common.DatePickerFragment;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.TimePickerFragment;
import com.velrilix.view.map.DetailsPlaceService;
import com.velrilix.view.map.PlacesAutoCompleteAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddCargoActivity extends BaseActivity implements DateListener {

    private Spinner mSpnnrVehicleType;
    private AutoCompleteTextView mACTxtCityStart;
    private AutoCompleteTextView mACTxtCityFinish;
    private EditText mTxtTypeCargo;
    private EditText mTxtWeight;
    private EditText mTxtComments;
    private EditText mTxtDeliverDateAt;
    private EditText mTxtDeliverTimeAt;
    private View mBtnFindShip;

    /**
     * Holds the delivery moment shared by both pickers, the two text fields that display it and
     * the Cargo that is sent; it starts as the moment the screen is created.
     */
    private Calendar mDeliveredAt;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * hh is the 12-hour clock and aa the AM/PM marker, so 14:05 shows as 02:05 PM in an English
     * locale.
     */
    private SimpleDateFormat mSimpleTimeFormat;

    private ShipperRestClient mShipperRestClient;
    private CargoRestClient mCargoRestClient;

    private PlacesAutoCompleteAdapter mStartAdapter;
    private PlacesAutoCompleteAdapter mFinishAdapter;

    /**
     * Null until a suggestion is resolved; createCargo then sends that city without coordinates.
     */
    private LatLng mLatLngStart;
    private LatLng mLatLngFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVars();
        initViews();
        // loadData runs after initViews because its reply sets the adapter on mSpnnrVehicleType,
        // which initViews looks up.
        loadData();
    }

    private void initVars() {
        this.mShipperRestClient = new ShipperRestClient();
        this.mCargoRestClient = new CargoRestClient();
        // Starting at now means dateValid rejects an untouched value: opened at 10:00 and
        // submitted at 10:02, 10:00 is not after 10:02, so the user must move the date or time
        // forward.
        this.mDeliveredAt = Calendar.getInstance();
        this.mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        this.mSimpleTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    }

    private void initViews() {
        setContentView(R.layout.activity_add_cargo);
        this.mSpnnrVehicleType = (Spinner) findViewById(R.id.spnnr_type_vehicle_value);

        this.mACTxtCityStart = (AutoCompleteTextView) findViewById(R.id.txt_city_start_value);
        // Each city field has its own adapter, so getPlaceReference(position) is read from the
        // same adapter that showed that field's list.
        this.mStartAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.list_suggestions);
        this.mACTxtCityStart.setAdapter(this.mStartAdapter);

        this.mACTxtCityStart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Resolves the picked suggestion to coordinates asynchronously. mLatLngStart stays
                // null until this finishes; typing in the field clears it again.
                new DetailsPlaceService(getApplicationContext(), mStartAdapter.getPlaceReference(position)) {
                    @Override
                    protected void onPostExecute(LatLng result) {
                        mLatLngStart = result;
                    }
                }.execute("");
            }
        });

        this.mACTxtCityFinish = (AutoCompleteTextView) findViewById(R.id.txt_city_finish_value);

        this.mFinishAdapter = new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.list_suggestions);
        this.mACTxtCityFinish.setAdapter(this.mFinishAdapter);

        this.mACTxtCityFinish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Works like the start field but writes mLatLngFinish.
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                new DetailsPlaceService(getApplicationContext(), mFinishAdapter.getPlaceReference(position)) {
                    @Override
                    protected void onPostExecute(LatLng result) {
                        mLatLngFinish = result;
                    }
                }.execute("");
            }
        });

        this.mTxtTypeCargo = (EditText) findViewById(R.id.txt_type_cargo_value);
        this.mTxtWeight = (EditText) findViewById(R.id.txt_weight_value);
        this.mTxtComments = (EditText) findViewById(R.id.txt_comments_value);

        this.mTxtDeliverDateAt = (EditText) findViewById(R.id.txt_deliver_date_at_value);
        // Both fields are filled from mDeliveredAt at start, so they show the creation moment
        // until a picker changes it.
        this.mTxtDeliverDateAt.setText(this.mSimpleDateFormat.format(this.mDeliveredAt.getTime()));
        this.mTxtDeliverDateAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored date; onDateSet below writes the choice back into
                // mDeliveredAt.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(mDeliveredAt.getTime());
                datePickerFragment.show(getSupportFragmentManager(), "datepickerdeliverat");
            }
        });

        this.mTxtDeliverTimeAt = (EditText) findViewById(R.id.txt_deliver_time_at_value);
        this.mTxtDeliverTimeAt.setText(this.mSimpleTimeFormat.format(this.mDeliveredAt.getTime()));
        this.mTxtDeliverTimeAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(mDeliveredAt.getTime());
                timePickerFragment.show(getSupportFragmentManager(), "timepickerdeliverat");
            }
        });

        this.mBtnFindShip = findViewById(R.id.btn_find_ship);
        this.mBtnFindShip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because && short-circuits, the date is checked and its dialog shown only when
                // every required field is filled, so at most one error dialog appears per tap.
                if (fieldsRequired() && dateValid()) {
                    createCargo();
                }
            }
        });

        setChangeTextListeners();
    }

    /**
     * Each watcher clears that field's error as soon as it is edited; the comments field gets no
     * watcher because it is never marked.
     */
    private void setChangeTextListeners() {
        this.mTxtTypeCargo.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { mTxtTypeCargo.setError(null); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        this.mACTxtCityStart.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { mACTxtCityStart.setError(null); mLatLngStart = null; }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        this.mACTxtCityFinish.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { mACTxtCityFinish.setError(null); mLatLngFinish = null; }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        this.mTxtWeight.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { mTxtWeight.setError(null); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Each reply replaces the spinner's adapter, and the first type in the list becomes the
     * selection.
     */
    private void loadData() {
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                String json = resultData.getString(RestIntentService.REST_RESULT);
                List<VehicleType> vehiclesTypes = ShipperRestClient.parseVehiclesTypes(json);
                // The spinner has no items until this runs, so fieldsRequired refuses the form
                // before the response arrives.
                ArrayAdapter<VehicleType> adapter = new ArrayAdapter<>(AddCargoActivity.this, android.R.layout.simple_spinner_dropdown_item, vehiclesTypes);
                mSpnnrVehicleType.setAdapter(adapter);
            }
        };
        receiver.setContext(this);
        this.mShipperRestClient.getVehicleTypes(this, receiver);
    }

    private boolean fieldsRequired() {
        boolean valid;
        // Whitespace-only counts as empty, and so does the vehicle type before its list loads.
        // Comments are optional. setErrors rechecks each field so that only the empty ones get
        // marked.
        if (this.mSpnnrVehicleType.getSelectedItem() == null ||
                this.mACTxtCityStart.getText().toString().trim().equals("") ||
                this.mACTxtCityFinish.getText().toString().trim().equals("") ||
                this.mTxtTypeCargo.getText().toString().trim().equals("") ||
                this.mTxtWeight.getText().toString().trim().equals("")) {
            setErrors();
            // A spinner cannot show an error mark, so a vehicle list that has not loaded or is
            // empty is reported only by this dialog.
            OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.error, R.string.msj_field_required);
            dialogFragment.show(getSupportFragmentManager(), "");
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    private void setErrors() {
        if (this.mACTxtCityStart.getText().toString().trim().equals("")) {
            this.mACTxtCityStart.setError("Ingrese la ciudad de Origen");
        }
        if (this.mACTxtCityFinish.getText().toString().trim().equals("")) {
            this.mACTxtCityFinish.setError("Ingrese la ciudad de Destino");
        }
        if (this.mTxtTypeCargo.getText().toString().trim().equals("")) {
            this.mTxtTypeCargo.setError("Ingrese el tipo de Carga");
        }
        if (this.mTxtWeight.getText().toString().trim().equals("")) {
            this.mTxtWeight.setError("Ingrese el peso");
        }
    }

    private boolean dateValid() {
        // The time must be strictly later than now, so a value equal to the current instant fails.
        // The comparison includes the seconds and milliseconds kept from screen creation, since
        // the pickers set only the date, hour and minute.
        Calendar currentDate = Calendar.getInstance();
        boolean valid;
        if (this.mDeliveredAt.after(currentDate)) {
            valid = true;
        } else {
            OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.error, R.string.msj_date_invalid);
            dialogFragment.show(getSupportFragmentManager(), "");
            valid = false;
        }
        return valid;
    }

    private void createCargo() {
        // Texts are sent as typed, with spaces kept; only the emptiness check trimmed them.
        String cityStart = this.mACTxtCityStart.getText().toString();
        String cityFinish = this.mACTxtCityFinish.getText().toString();
        String typeCargo = this.mTxtTypeCargo.getText().toString();
        // Only emptiness is checked before this. A decimal comma is read as a point; other
        // non-numeric text marks the field and nothing is sent.
        float weight;
        try {
            // Example: "12,5" becomes "12.5" and parses to 12.5, while "1.250,5" becomes "1.250.5"
            // and fails.
            weight = Float.valueOf(this.mTxtWeight.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            this.mTxtWeight.setError("Ingrese el peso");
            return;
        }
        // Non-null here because fieldsRequired rejects a null selection.
        VehicleType vehicleType = (VehicleType) this.mSpnnrVehicleType.getSelectedItem();
        String comments = this.mTxtComments.getText().toString();

        Cargo cargo = new Cargo();
        City start = new City();
        start.setDescription(cityStart);

        // A null mLatLngStart throws NullPointerException, which is caught here, so the city is
        // sent with its description only and no coordinates set.
        try {
            start.setLatitude(mLatLngStart.latitude);
            start.setLongitude(mLatLngStart.longitude);
        } catch (Exception e) { }

        City finish = new City();
        finish.setDescription(cityFinish);

        // The destination is handled the same way.
        try {
            finish.setLatitude(mLatLngFinish.latitude);
            finish.setLongitude(mLatLngFinish.longitude);
        } catch (Exception e) { }

        cargo.setCityStart(start);
        cargo.setCityFinish(finish);
        cargo.setTypeCargo(typeCargo);
        cargo.setWeight(weight);
        cargo.setVehicleType(vehicleType);
        // getTime returns a new Date, so later picker changes do not alter this cargo.
        cargo.setDeliverAt(this.mDeliveredAt.getTime());
        cargo.setComments(comments);

        // Finishing after opening CargoCreatedActivity keeps Back from returning to the filled
        // form.
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                Intent intent = new Intent(AddCargoActivity.this, CargoCreatedActivity.class);
                startActivity(intent);
                finish();
            }
        };
        receiver.setContext(this);
        this.mCargoRestClient.create(this, receiver, cargo);
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // Calendar months are zero-based (0 is January), so month must arrive in that form; the
        // hour and minute are kept.
        this.mDeliveredAt.set(year, month, day);
        this.mTxtDeliverDateAt.setText(this.mSimpleDateFormat.format(this.mDeliveredAt.getTime()));
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        // Only the hour and minute change; the date, seconds and milliseconds stay as they were.
        this.mDeliveredAt.set(Calendar.HOUR_OF_DAY, hourOfDay);
        this.mDeliveredAt.set(Calendar.MINUTE, minute);
        this.mTxtDeliverTimeAt.setText(this.mSimpleTimeFormat.format(this.mDeliveredAt.getTime()));
    }
}
