package com.velrilix.view.common;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.dto.Cargo;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.User;
import com.velrilix.rest.DownloadManager;
import com.velrilix.rest.DownloadService;
import com.velrilix.view.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens about one proposal. It reads their extras: the proposal ("proposal"), its
 * cargo ("cargo", else the proposal's own) and the other party ("paramUser"), and fills the head
 * that their layouts include (@layout/lyt_head_user): the other party's avatar and name and the
 * proposal's price.
 */
public abstract class BaseDetailsHeadUser extends BaseActivity {

    public static final String EXTRA_PROPOSAL = "proposal";
    public static final String EXTRA_CARGO = "cargo";
    public static final String EXTRA_PARAM_USER = "paramUser";

    private Proposal mProposal;
    private Cargo mCargo;
    private User mParamUser;
    private DownloadManager mDownloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProposal = (Proposal) getIntent().getSerializableExtra(EXTRA_PROPOSAL);
        mCargo = (Cargo) getIntent().getSerializableExtra(EXTRA_CARGO);
        if (mCargo == null && mProposal != null) {
            mCargo = mProposal.getCargo();
        }
        mParamUser = (User) getIntent().getSerializableExtra(EXTRA_PARAM_USER);
        mDownloadManager = new DownloadManager(this);
    }

    public Proposal getProposal() {
        return mProposal;
    }

    public Cargo getCargo() {
        return mCargo;
    }

    public User getParamUser() {
        return mParamUser;
    }

    /**
     * Fills the head; call it after setContentView. The avatar is the file named by the user's id
     * in the files dir, downloaded when missing; the placeholder shows until then.
     */
    public void loadHeadData() {
        ((TextView) findViewById(R.id.txt_head_name)).setText(mParamUser.getName());
        ((TextView) findViewById(R.id.txt_head_price)).setText(mProposal.getStringPrice());

        if (!showAvatar()) {
            List<User> users = new ArrayList<User>();
            users.add(mParamUser);
            mDownloadManager.downloadAllAvatar(users, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    showAvatar();
                    String keyQueue = resultData.getString(DownloadService.KEY_QUEUE);
                    mDownloadManager.removeFromQueue(keyQueue);
                }
            });
        }
    }

    /**
     * Shows the stored avatar, or the placeholder of the user's kind; false when there is no file.
     */
    private boolean showAvatar() {
        ImageView ivUser = (ImageView) findViewById(R.id.iv_head_user);
        File file = new File(getFilesDir(), mParamUser.getId());
        if (file.exists()) {
            try {
                ivUser.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(file)));
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        ivUser.setImageResource(User.isShipper(mParamUser) ? R.drawable.shipper_placeholder : R.drawable.client_placeholder);
        return false;
    }
}
