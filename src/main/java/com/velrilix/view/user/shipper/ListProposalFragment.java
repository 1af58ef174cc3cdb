/*
 * Lists the shipper's proposals for one status, taken from the PARAM_STATUS argument.
 * loadProposals shows a spinner, asks ProposalRestClient for proposals with that status, and
 * builds a ProposalAdapter. It then recounts the shipper proposal notifications from per-proposal
 * flags and downloads the avatars of the cargo clients. While the fragment is resumed, four
 * broadcast actions trigger a reload with the same status. A tap clears the proposal's flag, then
 * shows an info dialog or opens DetailsCargoProposalActivity, depending on the cargo state and the
 * cargo's selected proposal.
 */
package com.velrilix.view.user.shipper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velrilix.R;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.User;
import com.velrilix.rest.DownloadManager;
import com.velrilix.rest.DownloadService;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.ProposalRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;
import com.velrilix.view.user.DetailsCargoProposalActivity;

import java.util.ArrayList;
import java.util.List;

public class ListProposalFragment extends Fragment{

    /**
     * Argument key read in onCreateView; its value goes to the REST call unchanged.
     */
    public static final String PARAM_STATUS = "cargoStatus";
    public static final int STATUS_ACTIVE=0;
    public static final int STATUS_FINALIZED=1;
    private BroadcastReceiver mReceiver;
    /**
     * Host activity, captured in onCreateView and used by the success callback for PreferenceUtil
     * calls.
     */
    private Context mContext;

    private GridView mGridProposal;
    private ProposalRestClient mProposalRestClient;
    private int mStatus;
    /**
     * Created in onAttach, which runs before onCreateView, so it exists by the time loadProposals
     * uses it.
     */
    private DownloadManager mDownloadManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext =getActivity();
        final View layout = inflater.inflate(R.layout.fragment_proposals_shipper, container, false);

        mGridProposal = (GridView) layout.findViewById(R.id.grid_proposals);
        mGridProposal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Proposal proposal = ((ProposalAdapter)mGridProposal.getAdapter()).getItem(i);

                // Only a flagged proposal lowers the stored count, and the adapter is refreshed so
                // its row can redraw without the flag.
                if(PreferenceUtil.isProposalShipperNotification(getActivity(), proposal.getId())){
                    PreferenceUtil.setProposalShipperNotification(getActivity(), proposal.getId(), false);
                    PreferenceUtil.lessProposalsShipperNotification(getActivity());
                    ((ProposalAdapter)mGridProposal.getAdapter()).notifyDataSetChanged();
                }

                // Three outcomes. If the cargo state is "open", an informational dialog is shown.
                // If the state is anything else and this proposal is the cargo's selected one, the
                // details screen opens with the proposal and the cargo's client. If the state is
                // anything else and another proposal was selected, a different dialog is shown.
                // getState must not return null, because equals is called on it.
                if(proposal.getCargo().getState().equals("open")){

                    OkDialogFragment okDialogFragment = OkDialogFragment.newInstance(
                            R.string.importante, R.string.informacion_propuesta);
                    okDialogFragment.show(getChildFragmentManager(),"proposal");

                }else if(
                        !proposal.getCargo().getState().equals("open") &&
                        proposal.getId().equals(proposal.getCargo().getSelectedProposal())
                        )
                {

                    Intent intent = new Intent(getActivity(), DetailsCargoProposalActivity.class);
                    intent.putExtra(DetailsCargoProposalActivity.EXTRA_PROPOSAL, proposal);
                    intent.putExtra(DetailsCargoProposalActivity.EXTRA_PARAM_USER, proposal.getCargo().getClient());
                    startActivity(intent);
                }else if(!proposal.getId().equals(proposal.getCargo().getSelectedProposal())){
                    OkDialogFragment okDialogFragment = OkDialogFragment.newInstance(
                            R.string.importante, R.string.informacion_otro_shipper);
                    okDialogFragment.show(getChildFragmentManager(), "proposal");
                }
            }
        });

        mProposalRestClient = new ProposalRestClient();

        // getArguments must be set. A missing PARAM_STATUS key makes getInt return 0, which equals
        // STATUS_ACTIVE.
        mStatus = getArguments().getInt(PARAM_STATUS);
        loadProposals(mStatus);

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The download manager is bound to the host activity as soon as the fragment attaches.
        mDownloadManager = new DownloadManager(activity);
    }

    /**
     * Registering here and unregistering in onPause limits reloads to the time the fragment is
     * resumed. A new receiver is built on each resume, and mReceiver holds the instance that
     * onPause must remove.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Register the broadcast receiver to receive news with confirmed/finalized proposal
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("actionNewConfirmation");
        intentFilter.addAction("actionMenuShipper");
        intentFilter.addAction("newNotification");
        intentFilter.addAction("com.micargapp.action.actionNewMessage");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Any of the four actions reloads with the status chosen at creation; the intent's
                // contents are ignored.
                loadProposals(mStatus);
            }
        };
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        //Unregister the mReceiver
        getActivity().unregisterReceiver(mReceiver);
        super.onPause();
    }

    private void loadProposals(int status) {
        // Shown through the child fragment manager, so it belongs to this fragment; it is
        // dismissed in commonBehavior.
        final ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("Cargando...", ProgressDialog.STYLE_SPINNER);
        dialogFragment.show(getChildFragmentManager(), "loading");

        RestResultReceiver restResultReceiver = new RestResultReceiver(){
            @Override
            public void handleOkResult(Bundle resultData) {
                String json = resultData.getString(RestIntentService.REST_RESULT);
                List<Proposal> proposals = ProposalRestClient.ParseProposals(json);

                // Each load replaces the grid's adapter with a new one.
                final ProposalAdapter adapter = new ProposalAdapter(getActivity(), proposals);
                mGridProposal.setAdapter(adapter);

                List<User> users = new ArrayList<>();

                // Same rebuild as for cargos: with 4 returned proposals of which 1 is flagged, the
                // stored count ends at 1. Only proposals of the current status are counted.
                PreferenceUtil.clearProposalsShipperNotification(mContext);
                for(Proposal proposal: proposals){

                    //set notifications
                    if(PreferenceUtil.isProposalShipperNotification(mContext, proposal.getId())){
                        PreferenceUtil.addProposalsShipperNotification(mContext);
                    }

                    // One client per proposal, so repeated clients are added repeatedly.
                    users.add(proposal.getCargo().getClient());
                }

                // Each finished download redraws the adapter captured here and removes that
                // download's queue key.
                mDownloadManager.downloadAllAvatar(users, new ResultReceiver(new Handler()){
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        adapter.notifyDataSetChanged();
                        String keyQueue = resultData.getString(DownloadService.KEY_QUEUE);
                        mDownloadManager.removeFromQueue(keyQueue);
                    }
                });
            }

            @Override
            public void commonBehavior() {
                // The spinner is dismissed before the parent behavior runs.
                dialogFragment.dismiss();
                super.commonBehavior();
            }
        };


        // The REST receiver and the request both use the host activity as their context.
        restResultReceiver.setContext(getActivity());
        mProposalRestClient.getProposals(getActivity(), restResultReceiver, status);
    }
}
