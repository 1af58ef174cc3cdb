/*
 * Runs a registration and profile-edit screen for two kinds of account, a client and a shipper,
 * with create or edit mode chosen by an intent extra. In create mode the email is checked first,
 * an optional avatar is uploaded to get a picture URL, and then a Client or Shipper built from the
 * form is posted through UserRestClient. In edit mode the vehicle-type catalog and the logged-in
 * user are loaded into the form; a changed photo is uploaded, and then the edited user is sent
 * back. Avatar images come from the camera or the gallery and pass through a crop step. Each
 * user's avatar is cached in the app's files directory under the user's id.
 */
package com.velrilix.view.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilix.R;
import com.velrilix.dto.Client;
import com.velrilix.dto.Reference;
import com.velrilix.dto.Shipper;
import com.velrilix.dto.User;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.DownloadManager;
import com.velrilix.rest.DownloadService;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.UploadManager;
import com.velrilix.rest.UploadService;
import com.velrilix.rest.client.ShipperRestClient;
import com.velrilix.rest.client.UserRestClient;
import com.velrilix.utils.EditTextUtility;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.BaseActivity;
import com.velrilix.view.common.ListUtility;
import com.velrilix.view.common.ProgressDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements VehicleTypeDialog.VehicleTypeListener so the vehicle-type picker can hand its
 * selection back through onSelectFinish; that selection then feeds both validation and the Shipper
 * that is created or updated.
 */
public class ActivityRegister extends BaseActivity implements
        VehicleTypeDialog.VehicleTypeListener {

    private EditText mTxtName;
    private EditText mTxtMobile;
    private EditText mTxtPhone;
    private EditText mTxtEmail;
    private EditText mTxtPassword;
    private EditText mTxtConfirm;

    /**
     * Vehicle and address fields belong to the shipper section; validation reads them only when
     * the client radio button is unchecked.
     */
    private EditText mTxtPlaca;
    private EditText mTxtModelo;
    private EditText mTxtMarca;
    private EditText mTxtColor;
    private EditText mTxtDireccion;
    private EditText mTxtTipoCarroceria;

    /**
     * Two commercial reference rows; each name, address and phone triple becomes one Reference,
     * and both createUser and setUser always send both rows, blank or not.
     */
    private EditText mTxtNombreR1Com;
    private EditText mTxtNombreR2Com;
    private EditText mTxtDireccionR1Com;
    private EditText mTxtDireccionR2Com;
    private EditText mTxtTelR1Com;
    private EditText mTxtTelR2Com;

    /**
     * Two personal reference rows, handled the same way as the commercial ones.
     */
    private EditText mTxtNombreR1Per;
    private EditText mTxtNombreR2Per;
    private EditText mTxtDireccionR1Per;
    private EditText mTxtDireccionR2Per;
    private EditText mTxtTelR1Per;
    private EditText mTxtTelR2Per;

    private ListView mLstVehicleType;
    private View mLytVehicleType;
    private View mTxtAddVehicleType;
    private View mLytDatosShiper;
    private ImageView mPicture;

    /**
     * Vehicle types the user has chosen. The list is cleared whenever the client layout is shown,
     * replaced as a whole by onSelectFinish, and filled from the loaded user in edit mode; the
     * list view's adapter wraps this same list.
     */
    private List<VehicleType> mVehiclesTypesSelected;

    /**
     * Full catalog from the server. It stays null until the vehicle-type response arrives, and the
     * picker dialog opens only once the catalog holds at least one entry.
     */
    private List<VehicleType> mVehicleTypes;
    private ShipperRestClient mShipperRestClient;
    private UserRestClient mUserRestClient;

    private RadioButton rdBtnClient;
    private RadioButton rdBtnSatellite;

    /**
     * Local file to upload as the avatar. It first points at the picked or captured image, then at
     * the cropped PNG copy in the files directory; in create mode, a non-null value is what makes
     * registration upload a photo first.
     */
    private File mFileAvatar;

    /**
     * Picture URL taken from the "url" field of the upload response; createUser attaches it only
     * when it is non-empty.
     */
    private String mUrlPicture;

    /**
     * Progress dialog of the create flow. It is kept in a field because checkEmail shows it and
     * the later createUser and uploadPhoto receivers dismiss it; it stays null in edit mode.
     */
    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Set as soon as a gallery or camera image comes back; in edit mode checkUpdate uses it to
     * decide whether to upload before updating.
     */
    private boolean changePhoto;


    /**
     * Logged-in user loaded in edit mode by UserRestClient.parseFullUser; setUser writes the edits
     * back into this same object before it is sent.
     */
    private User mUser;

    /**
     * Intent extra read in onCreate; a missing key falls back to MODE_CREATE.
     */
    public static final String EXTRA_MODE = "modeExtra";

    public static final int MODE_CREATE = 1;

    public static final int MODE_EDIT = 2;

    private int mMode;

    /**
     * Image put back whenever the client/shipper choice changes. It starts as the placeholder and
     * is replaced by the cropped bitmap, so toggling the choice after a crop shows the crop rather
     * than the placeholder.
     */
    private Drawable mDrawable;

    /**
     * These request codes tell apart the three results handled in onActivityResult: gallery pick,
     * camera capture and crop.
     */
    private static final int IMPORT_IMAGE_LIBRARY_CODE = 600;

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private static final int PIC_CROP = 700;

    /**
     * Camera output path with a "file:" prefix; createImageFile sets it and onActivityResult
     * parses it back when the capture returns.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode must be known before the views are built, because initViews switches the layout
        // for edit mode and loadData decides whether to fetch the user.
        mMode = getIntent().getExtras().getInt(EXTRA_MODE, MODE_CREATE);
        // initVars must run before initViews: initViews calls hideDataShipper, which clears
        // mVehiclesTypesSelected and would fail on a null list.
        initVars();
        initViews();
        loadData();
    }


    private void initVars() {
        mVehiclesTypesSelected = new ArrayList<>();
        mShipperRestClient = new ShipperRestClient();
        mUserRestClient = new UserRestClient();
    }

    /**
     * Binds every form field and wires the photo, vehicle-type, radio and register listeners. It
     * also sets the starting visibility: the shipper sections are hidden first, and configToEdit
     * shows them again in edit mode for a logged-in shipper.
     */
    private void initViews() {
        setContentView(R.layout.activity_register);
        mTxtName = (EditText) findViewById(R.id.txt_name_value);
        mTxtMobile = (EditText) findViewById(R.id.txt_mobile);
        mTxtPhone = (EditText) findViewById(R.id.txt_phone);
        mTxtEmail = (EditText) findViewById(R.id.txt_email_value);
        mTxtPassword = (EditText) findViewById(R.id.txt_password_value);
        mTxtConfirm = (EditText) findViewById(R.id.txt_confirm_value);
        mPicture = (ImageView) findViewById(R.id.picture);
        mTxtTipoCarroceria = (EditText) findViewById(R.id.txt_tipo_carroceria);

        mTxtNombreR1Com = (EditText) findViewById(R.id.txt_nombre_rc1);
        mTxtDireccionR1Com = (EditText) findViewById(R.id.txt_direccion_rc1);
        mTxtTelR1Com = (EditText) findViewById(R.id.txt_tel_rc1);

        mTxtNombreR2Com = (EditText) findViewById(R.id.txt_nombre_rc2);
        mTxtDireccionR2Com = (EditText) findViewById(R.id.txt_direccion_rc2);
        mTxtTelR2Com = (EditText) findViewById(R.id.txt_tel_rc2);

        mTxtNombreR1Per = (EditText) findViewById(R.id.txt_nombre_rp1);
        mTxtDireccionR1Per = (EditText) findViewById(R.id.txt_direccion_rp1);
        mTxtTelR1Per = (EditText) findViewById(R.id.txt_tel_rp1);

        mTxtNombreR2Per = (EditText) findViewById(R.id.txt_nombre_rp2);
        mTxtDireccionR2Per = (EditText) findViewById(R.id.txt_direccion_rp2);
        mTxtTelR2Per = (EditText) findViewById(R.id.txt_tel_rp2);

        mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogLibrary();
            }
        });
        mLytVehicleType = findViewById(R.id.lyt_vehicle_type);
        mTxtAddVehicleType = findViewById(R.id.txt_choose_vehicle_type);
        mTxtAddVehicleType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing before the catalog has loaded or when the catalog came back
                // empty. The dialog receives the current selection along with the catalog.
                if (mVehicleTypes != null && !mVehicleTypes.isEmpty()) {
                    VehicleTypeDialog vehicleTypeDialog = VehicleTypeDialog.newInstance(mVehicleTypes, mVehiclesTypesSelected);
                    vehicleTypeDialog.show(getSupportFragmentManager(), "vehicleDialog");
                }
            }
        });
        mLytDatosShiper = findViewById(R.id.lyt_datos_shiper);
        mTxtPlaca = (EditText) findViewById(R.id.txt_placa);
        mTxtModelo = (EditText) findViewById(R.id.txt_modelo);
        mTxtMarca = (EditText) findViewById(R.id.txt_marca);
        mTxtColor = (EditText) findViewById(R.id.txt_color);
        mTxtDireccion = (EditText) findViewById(R.id.etAddress);
        mDrawable = getResources().getDrawable(R.drawable.client_placeholder_new);
        mLstVehicleType = (ListView) findViewById(R.id.lstTypeVehicle);
        rdBtnClient = (RadioButton) findViewById(R.id.rdbtn_client);


        rdBtnSatellite = (RadioButton) findViewById(R.id.rdbtn_satelital_si);

        // The form starts in the client layout; hiding the shipper section also empties any
        // selected vehicle types.
        hideDataShipper();
        // configToEdit runs before the radio listener is attached, so the check changes it makes
        // do not trigger that listener.
        if (mMode == MODE_EDIT) {
            configToEdit();
        }
        rdBtnClient.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches reset the picture to mDrawable. Checking client hides the shipper
                // sections and drops the chosen vehicle types; unchecking it shows vehicle types,
                // shipper data, the address and the landline phone.
                if (isChecked) {// client
                    mPicture.setImageDrawable(mDrawable);
                    hideDataShipper();
                } else {
                    mPicture.setImageDrawable(mDrawable);
                    mLytVehicleType.setVisibility(View.VISIBLE);
                    mLytDatosShiper.setVisibility(View.VISIBLE);
                    findViewById(R.id.tvAddress).setVisibility(View.VISIBLE);
                    findViewById(R.id.etAddress).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_phone).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvPhone).setVisibility(View.VISIBLE);
                }
            }
        });


        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in both modes, and only a valid form reaches the mode switch.
                // Create starts with the email check; edit goes to checkUpdate, which may upload a
                // photo first.
                if (isDataValid()) {
                    switch (mMode) {
                        case MODE_CREATE:
                            checkEmail();
                            break;
                        case MODE_EDIT:
                            checkUpdate();
                            break;
                    }
                }
            }
        });

    }

    /**
     * Locks what cannot change after registration: email is disabled, password and confirmation
     * are hidden, and both account-type buttons are disabled. The account type from
     * PreferenceUtil.getTypeUser decides whether the shipper sections are shown; for "shipper" the
     * shipper button is also checked.
     */
    private void configToEdit() {
        mTxtEmail.setEnabled(false);
        mTxtConfirm.setVisibility(View.GONE);
        mTxtPassword.setVisibility(View.GONE);

        ((Button) findViewById(R.id.btn_register)).setText("Actualizar");
        findViewById(R.id.tvEmail).setEnabled(false);
        findViewById(R.id.tvContraseña).setVisibility(View.GONE);
        findViewById(R.id.tvConfirm).setVisibility(View.GONE);
        findViewById(R.id.rdbtn_client).setEnabled(false);
        findViewById(R.id.rdbtn_shipper).setEnabled(false);
        if (PreferenceUtil.getTypeUser(this).equals("shipper")) {
            findViewById(R.id.tvAddress).setVisibility(View.VISIBLE);
            findViewById(R.id.etAddress).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_phone).setVisibility(View.VISIBLE);
            findViewById(R.id.tvPhone).setVisibility(View.VISIBLE);
            mLytVehicleType.setVisibility(View.VISIBLE);
            mLytDatosShiper.setVisibility(View.VISIBLE);
            ((RadioButton) findViewById(R.id.rdbtn_shipper)).setChecked(true);
        }
    }

    /**
     * Copies the loaded user into the form. Shipper fields are read only when getType() is
     * "shipper", which is what the Shipper casts rely on. Only the first two entries of each
     * reference list are shown; a shipper with one commercial reference, for example, fills the
     * first commercial row and leaves the second blank.
     */
    private void setData() {
        mTxtName.setText(mUser.getName());
        mTxtMobile.setText(mUser.getMobile());
        mTxtEmail.setText(mUser.getEmail());
        if (mUser.getType().equals("shipper")) {
            mTxtDireccion.setText(((Shipper) mUser).getDireccion());
            mTxtPhone.setText(((Shipper) mUser).getPhone());
            mTxtTipoCarroceria.setText(((Shipper) mUser).getTipoCarroceria());
            mTxtPlaca.setText(((Shipper) mUser).getPlaca());
            mTxtMarca.setText(((Shipper) mUser).getMarca());
            mTxtModelo.setText(((Shipper) mUser).getModelo());
            mTxtColor.setText(((Shipper) mUser).getColor());
            rdBtnSatellite.setChecked(((Shipper) mUser).isSatelite());


            if (((Shipper) mUser).getComercialReferences().size() > 0) {
                Reference reference = ((Shipper) mUser).getComercialReferences().get(0);
                mTxtNombreR1Com.setText(reference.getName());
                mTxtDireccionR1Com.setText(reference.getAddress());
                mTxtTelR1Com.setText(reference.getPhone());
            }

            if (((Shipper) mUser).getComercialReferences().size() > 1) {
                Reference reference = ((Shipper) mUser).getComercialReferences().get(1);
                mTxtNombreR2Com.setText(reference.getName());
                mTxtDireccionR2Com.setText(reference.getAddress());
                mTxtTelR2Com.setText(reference.getPhone());
            }

            if (((Shipper) mUser).getPersonalReferences().size() > 0) {
                Reference reference = ((Shipper) mUser).getPersonalReferences().get(0);
                mTxtNombreR1Per.setText(reference.getName());
                mTxtDireccionR1Per.setText(reference.getAddress());
                mTxtTelR1Per.setText(reference.getPhone());
            }

            if (((Shipper) mUser).getPersonalReferences().size() > 1) {
                Reference reference = ((Shipper) mUser).getPersonalReferences().get(1);
                mTxtNombreR2Per.setText(reference.getName());
                mTxtDireccionR2Per.setText(reference.getAddress());
                mTxtTelR2Per.setText(reference.getPhone());
            }

            // The user's vehicle types are matched against mVehicleTypes, so this step needs the
            // catalog response to have been parsed already.
            getSelectedVehicles();
        }

    }

    /**
     * Rebuilds the selection from catalog objects rather than from the user's own entries, so the
     * selected list holds the same instances the picker dialog receives. The inner break adds each
     * catalog entry at most once, even when several of the user's entries match it.
     */
    private void getSelectedVehicles() {
        for (VehicleType vehicleType : mVehicleTypes) {
            for (VehicleType vehicleTypeUser : ((Shipper) mUser).getVehicleTypes()) {
                if (vehicleType.getId().equals(vehicleTypeUser.getDescription())) {
                    mVehiclesTypesSelected.add(vehicleType);
                    break;
                }
            }
        }
        // The adapter wraps mVehiclesTypesSelected itself, and
        // ListUtility.setListViewHeightBasedOnChildren is called after it is set, the same as in
        // onSelectFinish.
        ArrayAdapter<VehicleType> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                mVehiclesTypesSelected);
        mLstVehicleType.setAdapter(adapter);
        ListUtility.setListViewHeightBasedOnChildren(mLstVehicleType);
    }

    /**
     * Resets the form to the client layout. Because the selection is cleared here, a shipper
     * choice abandoned by switching back to client leaves no vehicle types behind for validation
     * or createUser.
     */
    private void hideDataShipper() {
        mLytVehicleType.setVisibility(View.GONE);
        mVehiclesTypesSelected.clear();
        mLytDatosShiper.setVisibility(View.GONE);
        findViewById(R.id.tvAddress).setVisibility(View.GONE);
        findViewById(R.id.txt_phone).setVisibility(View.GONE);
        findViewById(R.id.tvPhone).setVisibility(View.GONE);
        findViewById(R.id.etAddress).setVisibility(View.GONE);
    }

    /**
     * One receiver serves both requests and tells them apart by the REST_OWNER value. The
     * vehicle-type response fills mVehicleTypes, and any other response is parsed as the logged-in
     * user. The catalog is always requested; the user and the progress dialog are requested only
     * in edit mode.
     */
    private void loadData() {
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando...", ProgressDialog.STYLE_SPINNER);


        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                String result = resultData.getString(RestIntentService.REST_RESULT);
                if (resultData.getString(RestIntentService.REST_OWNER).equals(ShipperRestClient.OWNER_VEHICLE_TYPES)) {
                    mVehicleTypes = ShipperRestClient.parseVehiclesTypes(result);
                } else {
                    mUser = UserRestClient.parseFullUser(result);
                    setData();
                    // With no cached file under the user's id, the avatar is downloaded. Otherwise
                    // the cached file is decoded into the picture, and a read failure is only
                    // logged.
                    File file = new File(getApplicationContext().getFilesDir(), mUser.getId());
                    if (!file.exists()) {
                        dowloadAvatar();
                    } else {
                        try (FileInputStream in = new FileInputStream(file)) {
                            mPicture.setImageBitmap(BitmapFactory.decodeStream(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void commonBehavior() {
                // The dialog is dismissed only in edit mode and only after mUser is set, so the
                // catalog response alone does not close it while the user is still loading.
                if (mMode == MODE_EDIT && mUser != null) {
                    dialogFragment.dismiss();
                }
            }
        };
        receiver.setContext(this);
        mShipperRestClient.getVehicleTypes(this, receiver);

        if (mMode == MODE_EDIT) {
            dialogFragment.show(getSupportFragmentManager(), "loadUser");
            mUserRestClient.getById(PreferenceUtil.getUserIdLogged(this), receiver, ActivityRegister.this);
        }
    }

    private void dowloadAvatar() {
        List<User> listUsers = new ArrayList<>();
        listUsers.add(mUser);
        final DownloadManager downloadManager = new DownloadManager(this);
        // DownloadManager takes a list, so the single user is wrapped in one. The finished
        // download is read from the same files-dir name, and its queue entry is removed using the
        // KEY_QUEUE key.
        downloadManager.downloadAllAvatar(listUsers, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // If the file is missing or unreadable, the exception is logged and the picture
                // stays as it was; the queue entry is still removed afterwards.
                File file = new File(getFilesDir(), mUser.getId());
                try (FileInputStream in = new FileInputStream(file)) {
                    mPicture.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String key = resultData.getString(DownloadService.KEY_QUEUE);
                downloadManager.removeFromQueue(key);
            }
        });
    }

    /**
     * Offers two choices by index: 0 starts the camera and 1 opens the gallery for any image type.
     * Cancel only dismisses the dialog.
     */
    private void showDialogLibrary() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Elegir acction");
        String[] options = {"Tomar foto", "Desde libreria"};
        dialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        fromLibrary("image/*");
                        break;
                }
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The capture is sent only when some app can handle ACTION_IMAGE_CAPTURE and the target file
     * was created; otherwise nothing happens. EXTRA_OUTPUT points the camera at that file, so the
     * image is later read from mCurrentPhotoPath rather than from the result intent.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss stamp and an underscore. createTempFile then adds
     * its own unique characters before ".jpg", so two captures in the same second still get
     * different files in the public Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path, read back when the capture returns
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Opens ACTION_PICK for the given MIME type; the choice arrives in onActivityResult under
     * IMPORT_IMAGE_LIBRARY_CODE.
     */
    private void fromLibrary(String type) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType(type);
        startActivityForResult(photoPickerIntent, IMPORT_IMAGE_LIBRARY_CODE);

    }

    /**
     * VehicleTypeDialog calls this with the final choice. The field is replaced by the dialog's
     * list rather than copied, and the list view is rebound to it, so later validation and
     * submission see exactly what is displayed.
     */
    @Override
    public void onSelectFinish(List<VehicleType> vehiclesSelected) {
        mVehiclesTypesSelected = vehiclesSelected;
        ArrayAdapter<VehicleType> adapter = new ArrayAdapter<VehicleType>(
                this,
                android.R.layout.simple_list_item_1,
                mVehiclesTypesSelected);
        mLstVehicleType.setAdapter(adapter);
        ListUtility.setListViewHeightBasedOnChildren(mLstVehicleType);
    }

    /**
     * Runs every check instead of stopping at the first failure, so each empty field gets its
     * EditTextUtility message in one pass; the result is false if any check failed. Password rules
     * apply only in create mode, where the password and confirmation fields are visible.
     */
    private boolean isDataValid() {
        boolean valid = true;
        if (EditTextUtility.isEmpty(mTxtName, "Ingrese el nombre")) {
            valid = false;
        }
        if (EditTextUtility.isEmpty(mTxtEmail, "Ingrese el correo")) {
            valid = false;
        }
        if (EditTextUtility.isEmpty(mTxtConfirm, "Confirme la contraseña") && mMode == MODE_CREATE) {
            valid = false;
        }
        if (EditTextUtility.isEmpty(mTxtMobile, "Ingrese el teléfono")) {
            valid = false;
        }
        // In create mode, a non-empty password must match the confirmation, and an empty password
        // fails. For example, "abc" against "abd" shows the mismatch toast and focuses the
        // password field. In edit mode neither branch can set valid to false.
        if (!EditTextUtility.isEmpty(mTxtPassword, "Ingrese la contraseña") && mMode == MODE_CREATE) {
            if (!mTxtPassword.getText().toString().equals(mTxtConfirm.getText().toString())) {
                Toast.makeText(this, "las contrase\u00f1as no coinciden", Toast.LENGTH_SHORT).show();
                mTxtPassword.requestFocus();
                valid = false;
            }
        } else if (mMode == MODE_CREATE) {
            valid = false;
        }
        // Shipper checks apply whenever the client button is unchecked: at least one vehicle type,
        // plus body type, plate, model, color, address, brand and landline phone.
        if (!rdBtnClient.isChecked()) {
            if (mVehiclesTypesSelected == null || mVehiclesTypesSelected.size() == 0) {
                Toast.makeText(this, "Seleccione al menos un tipo de transporte", Toast.LENGTH_LONG).show();
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtTipoCarroceria, "Ingrese el tipo de carrocería")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtPlaca, "Ingrese la placa de su vehículo")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtModelo, "Ingrese el modelo de su vehículo")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtColor, "Ingrese el color de su vehículo")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtDireccion, "Ingrese la dirección")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtMarca, "Ingrese la marca de su vehículo")) {
                valid = false;
            }
            if (EditTextUtility.isEmpty(mTxtPhone, "Ingrese el teléfono")) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Builds the user from the form and posts it. The client button picks Client or Shipper. A
     * Shipper also gets the vehicle selection, the vehicle data, the satellite flag, and exactly
     * two commercial and two personal references, even when those rows are blank. The common
     * fields are set after the branch so both types receive them.
     */
    private void createUser() {
        String name = mTxtName.getText().toString();
        String mobile = mTxtMobile.getText().toString();

        String email = mTxtEmail.getText().toString();
        String password = mTxtPassword.getText().toString();

        String placa = mTxtPlaca.getText().toString();
        String modelo = mTxtModelo.getText().toString();
        String marca = mTxtMarca.getText().toString();
        String color = mTxtColor.getText().toString();
        String direccion = mTxtDireccion.getText().toString();
        String phone = mTxtPhone.getText().toString();
        String tipoCarroceria = mTxtTipoCarroceria.getText().toString();

        User user;

        if (rdBtnClient.isChecked()) {
            user = new Client();
        } else {
            user = new Shipper();

            ((Shipper) user).setVehicleTypes(mVehiclesTypesSelected);

            ((Shipper) user).setPlaca(placa);
            ((Shipper) user).setMarca(marca);
            ((Shipper) user).setModelo(modelo);
            ((Shipper) user).setColor(color);
            ((Shipper) user).setDireccion(direccion);
            ((Shipper) user).setPhone(phone);
            ((Shipper) user).setTipoCarroceria(tipoCarroceria);
            ((Shipper) user).setSatelite(rdBtnSatellite.isChecked());

            Reference commercialReference1 = new Reference();
            commercialReference1.setName(mTxtNombreR1Com.getText().toString());
            commercialReference1.setAddress(mTxtDireccionR1Com.getText().toString());
            commercialReference1.setPhone(mTxtTelR1Com.getText().toString());

            Reference commercialReference2 = new Reference();
            commercialReference2.setName(mTxtNombreR2Com.getText().toString());
            commercialReference2.setAddress(mTxtDireccionR2Com.getText().toString());
            commercialReference2.setPhone(mTxtTelR2Com.getText().toString());

            List<Reference> listCommercialReferences = new ArrayList<>();
            listCommercialReferences.add(commercialReference1);
            listCommercialReferences.add(commercialReference2);
            ((Shipper) user).setComercialReferences(listCommercialReferences);

            Reference personalReference1 = new Reference();
            personalReference1.setName(mTxtNombreR1Per.getText().toString());
            personalReference1.setAddress(mTxtDireccionR1Per.getText().toString());
            personalReference1.setPhone(mTxtTelR1Per.getText().toString());

            Reference personalReference2 = new Reference();
            personalReference2.setName(mTxtNombreR2Per.getText().toString());
            personalReference2.setAddress(mTxtDireccionR2Per.getText().toString());
            personalReference2.setPhone(mTxtTelR2Per.getText().toString());

            List<Reference> listPersonalReferences = new ArrayList<>();
            listPersonalReferences.add(personalReference1);
            listPersonalReferences.add(personalReference2);
            ((Shipper) user).setPersonalReferences(listPersonalReferences);
        }

        user.setName(name);
        user.setMobile(mobile);
        user.setEmail(email);
        user.setPassword(password);
        // Without an uploaded photo, mUrlPicture stays null, so the user is sent with no picture
        // URL.
        if (mUrlPicture != null && !mUrlPicture.equals("")) {
            user.setUrlPicture(mUrlPicture);
        }
        // On success, the create-flow progress dialog opened by checkEmail is dismissed and the
        // screen closes.
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                mProgressDialogFragment.dismiss();
                finish();
            }
        };
        receiver.setContext(this);
        mUserRestClient.create(this, receiver, user);
    }

    /**
     * A changed photo is uploaded first, and uploadPhoto calls updateUser once the URL is known;
     * otherwise the update is sent straight away.
     */
    private void checkUpdate() {
        if (changePhoto) {
            uploadPhoto();
        } else {
            updateUser();
        }
    }

    /**
     * Reads one reference row from its name, address and phone fields into a new Reference; an
     * empty field gives an empty string.
     */
    private Reference getReference(TextView txtName, TextView txtAddress, TextView txtPhone) {
        Reference reference = new Reference();
        reference.setAddress(txtAddress.getText().toString());
        reference.setName(txtName.getText().toString());
        reference.setPhone(txtPhone.getText().toString());
        return reference;
    }

    /**
     * Writes the form back into the loaded mUser instead of building a new object, so values the
     * form does not show, such as the id, are kept. For shippers, both reference lists are rebuilt
     * with exactly two entries each.
     */
    private void setUser() {
        mUser.setName(mTxtName.getText().toString());
        mUser.setMobile(mTxtMobile.getText().toString());
        mUser.setUrlPicture(mUrlPicture);
        if (User.isShipper(mUser)) {
            ((Shipper) mUser).setDireccion(mTxtDireccion.getText().toString());
            ((Shipper) mUser).setVehicleTypes(mVehiclesTypesSelected);
            ((Shipper) mUser).setPhone(mTxtPhone.getText().toString());
            ((Shipper) mUser).setTipoCarroceria(mTxtTipoCarroceria.getText().toString());
            ((Shipper) mUser).setPlaca(mTxtPlaca.getText().toString());
            ((Shipper) mUser).setMarca(mTxtMarca.getText().toString());
            ((Shipper) mUser).setModelo(mTxtModelo.getText().toString());
            ((Shipper) mUser).setColor(mTxtColor.getText().toString());
            ((Shipper) mUser).setSatelite(rdBtnSatellite.isChecked());

            List<Reference> listReferencesCommercial = new ArrayList<>();

            Reference referenceCom1 = getReference(mTxtNombreR1Com, mTxtDireccionR1Com, mTxtTelR1Com);
            listReferencesCommercial.add(referenceCom1);

            Reference referenceCom2 = getReference(mTxtNombreR2Com, mTxtDireccionR2Com, mTxtTelR2Com);
            listReferencesCommercial.add(referenceCom2);


            List<Reference> listReferencesPersonal = new ArrayList<>();

            Reference referencePer1 = getReference(mTxtNombreR1Per, mTxtDireccionR1Per, mTxtTelR1Per);
            Reference referencePer2 = getReference(mTxtNombreR2Per, mTxtDireccionR2Per, mTxtTelR2Per);

            listReferencesPersonal.add(referencePer1);
            listReferencesPersonal.add(referencePer2);

            ((Shipper) mUser).setComercialReferences(listReferencesCommercial);
            ((Shipper) mUser).setPersonalReferences(listReferencesPersonal);
        }
    }

    /**
     * setUser runs first so the request carries the edits. The progress dialog is dismissed in
     * commonBehavior, and the screen closes in handleOkResult.
     */
    private void updateUser() {
        setUser();
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Actualizando usuario...", ProgressDialog.STYLE_SPINNER);
        dialogFragment.show(getSupportFragmentManager(), "actualizando");
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                finish();
            }

            @Override
            public void commonBehavior() {
                dialogFragment.dismiss();
                super.commonBehavior();
            }
        };
        receiver.setContext(this);
        mUserRestClient.update(getApplicationContext(), receiver, mUser);
    }

    /**
     * First step of registration: the server checks the email before anything is uploaded or
     * created. The progress dialog is kept in mProgressDialogFragment so the later steps can close
     * it, and commonBehavior here also dismisses it.
     */
    private void checkEmail() {
        mProgressDialogFragment = ProgressDialogFragment.newInstance("VelriLix",
                "Validando y Registrando el usuario", ProgressDialog.STYLE_SPINNER);
        mProgressDialogFragment.show(getSupportFragmentManager(), "dialogProgressRegister");
        RestResultReceiver receiver = new RestResultReceiver() {
            @Override
            public void handleOkResult(Bundle resultData) {
                // A chosen avatar is uploaded first so createUser can include its URL; without
                // one, the user is created directly.
                if (mFileAvatar != null) {
                    uploadPhoto();
                } else {
                    createUser();

                }

            }

            @Override
            public void commonBehavior() {
                mProgressDialogFragment.dismiss();
            }
        };
        receiver.setContext(this);
        mUserRestClient.checkEmail(mTxtEmail.getText().toString(), receiver, ActivityRegister.this);
    }

    /**
     * Uploads mFileAvatar through the UploadManager instance, with its own progress dialog.
     * onReceiveResult is overridden directly, so the work happens there and handleOkResult is left
     * empty.
     */
    private void uploadPhoto() {
        final UploadManager manager = UploadManager.getInstance(this);
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Actualizando foto de perfil...", ProgressDialog.STYLE_SPINNER);
        dialogFragment.show(getSupportFragmentManager(), "subiendofoto");
        RestResultReceiver receiver = new RestResultReceiver() {


            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String result = resultData.getString(UploadService.JSON_RESULT);
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                    // The "url" value from the upload response becomes mUrlPicture. In create mode
                    // registration continues. In edit mode the cached avatar named after the user
                    // id is deleted so the next load fetches the new picture, and then the update
                    // is sent.
                    mUrlPicture = jsonObject.getString("url");

                    if (mMode == MODE_CREATE) {
                        createUser();
                    } else {
                        File file = new File(getApplicationContext().getFilesDir(), mUser.getId());
                        file.delete();
                        updateUser();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without a usable "url" stops both flows here, and neither
                    // createUser nor updateUser runs.
                    Toast.makeText(ActivityRegister.this, "El avatar no se pudo subir, reintente", Toast.LENGTH_SHORT).show();
                    // only set when registering
                    if (mProgressDialogFragment != null) {
                        mProgressDialogFragment.dismiss();
                    }
                }
                // Both paths tell the manager the upload has finished and close this step's
                // dialog.
                manager.fileUploadComplete();
                dialogFragment.dismiss();
            }

            @Override
            public void handleOkResult(Bundle resultData) {

            }
        };

        receiver.setContext(this);
        manager.uploadFile(mFileAvatar, receiver);
    }


    /**
     * Handles the three image steps in order. A gallery pick or camera capture records the source
     * file and sets changePhoto, then hands the file URI to cropImage, and the crop result is
     * saved as the avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMPORT_IMAGE_LIBRARY_CODE) {
            if (resultCode == RESULT_OK) {
                changePhoto = true;
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // The MediaStore DATA column gives the picked image's file path, which becomes
                // mFileAvatar and the crop input.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String pathLibrary = cursor.getString(columnIndex);
                cursor.close();
                mFileAvatar = new File(pathLibrary);
                Uri uriPic = Uri.fromFile(mFileAvatar);
                cropImage(uriPic);
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("", "User cancelled image capture");
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            // mCurrentPhotoPath carries a "file:" prefix, so Uri.parse yields a file URI for the
            // cropper, and its path is the file itself.
            Uri uri = Uri.parse(mCurrentPhotoPath);
            changePhoto = true;
            mFileAvatar = new File(uri.getPath());
            cropImage(uri);
        } else if (requestCode == PIC_CROP && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            Bitmap bitmap = extras.getParcelable("data");
            // The cropped bitmap is written into the files directory under the source file's name,
            // and mFileAvatar moves to that copy so the upload sends the crop rather than the
            // original.
            mFileAvatar = new File(getFilesDir(), mFileAvatar.getName());

            try {
                FileOutputStream fOut = new FileOutputStream(mFileAvatar);
                // PNG is lossless, so compress ignores the quality value of 85.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
                fOut.close();
                mDrawable = new BitmapDrawable(getResources(), bitmap);
                mPicture.setImageDrawable(mDrawable);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the system crop activity for a square crop: aspectX and aspectY are equal, and the
     * output is 128 by 128 pixels. return-data asks for the bitmap in the result's "data" extra,
     * which is what the PIC_CROP branch of onActivityResult reads.
     */
    private void cropImage(Uri picUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.setDataAndType(picUri, "image/*");

        cropIntent.putExtra("crop", "true");

        cropIntent.putExtra("aspectX", 30);
        cropIntent.putExtra("aspectY", 30);

        cropIntent.putExtra("outputX", 128);
        cropIntent.putExtra("outputY", 128);

        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("scale", true);

        cropIntent.putExtra("max-width", 30);
        cropIntent.putExtra("max-height", 30);

        cropIntent.putExtra("return-data", true);

        startActivityForResult(cropIntent, PIC_CROP);
    }
}
