/*
 * Chat screen for one proposal: it shows the proposal's messages in a pull-to-refresh list and
 * lets the user send text or the current position. onCreate must run initVars before initViews and
 * both before loadChat, because loading uses the REST client and the list view. A full load
 * replaces the adapter with a page of messages, while new-message broadcasts, sent texts and sent
 * locations fetch only messages newer than a given time and append them. Appending goes through
 * ChatAdapter.add, which skips duplicates, so overlapping fetches do not repeat messages.
 */
package com.velrilix.view.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilix.R;
import com.velrilix.rest.RestIntentService;
import com.velrilix.rest.RestResultReceiver;
import com.velrilix.rest.client.ChatRestClient;
import com.velrilix.utils.PreferenceUtil;
import com.velrilix.view.common.BaseDetailsHeadUser;
import com.velrilix.view.common.OkDialogFragment;
import com.velrilix.view.common.ProgressDialogFragment;
import com.velrilix.view.map.PositionProvider;
import com.velrilix.view.map.RouteMapActivity;

import java.util.Date;
import java.util.List;

public class ChatActivity extends BaseDetailsHeadUser {

    public static final String PARAM_PROPOSAL = "proposal";
    public static final String EXTRA_CARGO = "cargo";
    /**
     * Page size: the first load asks for 10 messages, and each pull-to-refresh asks for 10 more
     * than are already shown.
     */
    private static final int LIMIT_MESSAGES = 10;

    /**
     * Registered in onResume and unregistered in onPause, so new-message broadcasts are handled
     * only while the chat is in the foreground.
     */
    private BroadcastReceiver mReceiver;
    private PullToRefreshListView mLstChat;
    /**
     * Null until the first successful load; every callback checks it before use because replies
     * can arrive before any list exists.
     */
    private ChatAdapter mAdapter;
    private ChatRestClient mChatRestClient;
    private EditText mTxtMessage;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initVars();
        initViews();
        loadHeadData();
        loadChat();
    }

    private void initVars() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mChatRestClient = new ChatRestClient();
        // Only onLocationChanged does work: it forwards the fix to sendLocation, which removes
        // this listener first so one fix is sent once.
        mLocationListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(android.location.Location location) {
                sendLocation(location);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with this action is treated as a new message for this chat; the intent's
        // extras are not read.
        intentFilter.addAction("com.micargapp.action.actionNewMessage");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // eliminar notificacione
                if (PreferenceUtil.getTypeUser(getApplicationContext())
                        .equals("shipper")) {
                    PreferenceUtil.lessProposalsShipperNotification(getApplicationContext());
                    PreferenceUtil.setProposalShipperNotification(getApplicationContext(), getProposal().getId(), false);
                } else {
                    PreferenceUtil.lessCargosClientNotification(getApplicationContext());
                    PreferenceUtil.setCargoClientNotification(getApplicationContext(), getCargo().getId(), false);
                    PreferenceUtil.setProposalClientNotification(getApplicationContext(), getProposal().getId(), false);
                }

                // With messages shown, only those created at or after the last one's time are
                // fetched, for example 14:05 if the newest bubble shows 14:05. With nothing loaded
                // yet, a full first page is requested instead.
                if (null != mAdapter && mAdapter.getCount() > 0) {
                    Message lastMessage = mAdapter.getItem(mAdapter.getCount() - 1);
                    Date since = lastMessage.getCreatedAt();
                    loadChatSince(since);
                } else {
                    loadChat();
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration made after super.onResume.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    private void initViews() {
        setContentView(R.layout.activity_chat);
        View btnLocation = findViewById(R.id.iv_location);
        mLstChat = (PullToRefreshListView) findViewById(R.id.lst_chat);
        mLstChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list reports positions shifted by one row, so list position
                // 1 maps to adapter index 0.
                Message message = mAdapter.getItem(position - 1);
                // Only location messages react to a tap; the map opens in check-point mode for
                // this cargo with the tapped message's location.
                if (null != message.getLocation()) {

                    Intent intent = new Intent(ChatActivity.this, RouteMapActivity.class);
                    intent.putExtra(RouteMapActivity.EXTRA_ID_CARGO, getCargo().getId());
                    intent.putExtra(RouteMapActivity.EXTRA_MODE, RouteMapActivity.MODE_CHECK_POINT);
                    intent.putExtra(RouteMapActivity.EXTRA_CHECK_POINT, message.getLocation());

                    startActivity(intent);
                }
            }
        });
        mLstChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling with an empty or not yet loaded list only ends the refresh animation.
                // Otherwise loadChat fetches a larger page.
                if (null != mAdapter && mAdapter.getCount() > 0) {
                    loadChat();
                } else {
                    mLstChat.onRefreshComplete();
                }
            }
        });
        mTxtMessage = (EditText) findViewById(R.id.txt_message);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });
        View btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a warning dialog and sends nothing; whitespace-only text is
                // not treated as empty.
                if (!mTxtMessage.getText().toString().equals("")) {
                    sendMessage();
                } else {
                    OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_vacio);
                    dialogFragment.show(getSupportFragmentManager(), "mesaje");
                }
            }
        });
    }

    private void loadChat() {
        RestResultReceiver receiver = new RestResultReceiver() {

            @Override
            public void handleOkResult(Bundle resultData) {
                String json = resultData.getString(RestIntentService.REST_RESULT);
                List<Message> messages = ChatRestClient.parseMessages(json);
                // A full load always builds a new adapter over the returned list rather than
                // merging, so older messages outside the requested limit disappear from the list.
                mAdapter = new ChatAdapter(ChatActivity.this, messages);
                mLstChat.setAdapter(mAdapter);
                mLstChat.onRefreshComplete();
                // Scrolls to the newest message; skipped on an empty result, where selecting index
                // -1 would be meaningless.
                if (mAdapter.getCount() > 0) {
                    mLstChat.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                }
            }
        };
        // Each refresh asks for the messages already shown plus one more page
        int limit = LIMIT_MESSAGES + (null != mAdapter ? mAdapter.getCount() : 0);
        receiver.setContext(this);
        mChatRestClient.getMessages(this, receiver, getProposal().getId(), limit);
    }

    private void loadChatSince(Date since) {
        RestResultReceiver receiver = new RestResultReceiver() {

            @Override
            public void handleOkResult(Bundle resultData) {
                String json = resultData.getString(RestIntentService.REST_RESULT);
                List<Message> messages = ChatRestClient.parseMessages(json);
                // If no full load has finished yet, this reply becomes the whole list; otherwise
                // messages are appended one by one, and copies already present are skipped by the
                // adapter.
                if (null == mAdapter) {
                    mAdapter = new ChatAdapter(ChatActivity.this, messages);
                    mLstChat.setAdapter(mAdapter);
                } else {
                    if (messages.size() > 0) {
                        for (Message message : messages) {
                            mAdapter.add(message);
                        }
                        // Scrolls only when something came back; an empty reply leaves the
                        // position alone.
                        mLstChat.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                    }
                }
                // Called on both branches so a pull-to-refresh animation never stays running after
                // an incremental fetch.
                mLstChat.onRefreshComplete();
            }
        };
        receiver.setContext(this);
        mChatRestClient.getMessagesSinceDate(this, receiver, getProposal().getId(), since);
    }

    /**
     * Asks PositionProvider for one position. On failure a dialog explains it; on success a
     * progress dialog stays up until the send request's commonBehavior runs.
     */
    private void getLocation() {
        PositionProvider positionProvider = new PositionProvider(getApplicationContext());
        positionProvider.getLocation(new PositionProvider.IGetPosition() {
            @Override
            public void whenNotGetPosition() {
                OkDialogFragment dialogFragment = OkDialogFragment.newInstance(R.string.importante, R.string.msj_no_position);
                dialogFragment.show(getSupportFragmentManager(), "noposition");
            }

            @Override
            public void whenGetPosition(android.location.Location location) {
                final ProgressDialogFragment dialog = ProgressDialogFragment
                        .newInstance("Enviando ubicaci\u00f3n...", ProgressDialog.STYLE_SPINNER);
                dialog.show(getSupportFragmentManager(), "dialogprogress");
                // Only latitude and longitude are copied from the platform fix into the chat's own
                // Location type that is sent to the server.
                Location loc = new Location();
                loc.setLat(location.getLatitude());
                loc.setLng(location.getLongitude());
                RestResultReceiver receiver = new RestResultReceiver() {

                    @Override
                    public void handleOkResult(Bundle resultData) {
                        String json = resultData
                                .getString(RestIntentService.REST_RESULT);
                        Message message = ChatRestClient
                                .parseMessage(json);
                        // The fetch answers later through its receiver, so the sent message is
                        // added now and any copy the fetch returns is dropped by the adapter's
                        // add. With no list loaded yet, the fetch's reply creates it.
                        Date since = message.getCreatedAt();
                        loadChatSince(since);
                        if (null != mAdapter) {
                            mAdapter.add(message);
                            mLstChat.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                        }
                    }

                    @Override
                    public void commonBehavior() {
                        // Dismisses the progress dialog before delegating to the default handling.
                        dialog.dismiss();
                        super.commonBehavior();
                    }
                };
                receiver.setContext(ChatActivity.this);
                mChatRestClient.sendLocation(
                        ChatActivity.this, receiver, loc, getProposal().getId());
            }
        });
    }

    private void sendLocation(android.location.Location location) {
        // Removing updates first makes this a one-shot send even if further fixes are queued.
        mLocationManager.removeUpdates(mLocationListener);
        Location loc = new Location();
        loc.setLat(location.getLatitude());
        loc.setLng(location.getLongitude());
        RestResultReceiver receiver = new RestResultReceiver() {

            // The OK reply is ignored here, so a location sent this way appears in the list only
            // after a later fetch.
            @Override
            public void handleOkResult(Bundle resultData) {
            }
        };
        receiver.setContext(ChatActivity.this);
        mChatRestClient.sendLocation(
                ChatActivity.this, receiver, loc, getProposal().getId());
    }

    private void sendMessage() {
        // The spinner is shown before the text is read and is dismissed only in the receiver's
        // commonBehavior.
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance("", "",ProgressDialog.STYLE_SPINNER);
        dialog.show(getSupportFragmentManager(), "dialogprogress");
        String message = mTxtMessage.getText().toString();
        if (!message.equals("")) {
            RestResultReceiver receiver = new RestResultReceiver() {

                @Override
                public void handleOkResult(Bundle resultData) {
                    String json = resultData
                            .getString(RestIntentService.REST_RESULT);
                    Message message = ChatRestClient
                            .parseMessage(json);
                    // The server's timestamp for the new message becomes the lower bound for a
                    // catch-up fetch, which also brings in messages other users sent meanwhile.
                    Date since = message.getCreatedAt();
                    loadChatSince(since);
                    // The sent message is appended right away; the catch-up reply may return it
                    // again, and the adapter's duplicate check drops that copy.
                    if (null != mAdapter) {
                        mAdapter.add(message);
                        mLstChat.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                    }
                }

                @Override
                public void commonBehavior() {
                    dialog.dismiss();
                }
            };
            receiver.setContext(this);
            mChatRestClient.sendMessage(this, receiver, message, getProposal().getId());
            // The field is cleared only after the text has been captured and the request issued,
            // so what was sent is unaffected.
            mTxtMessage.setText("");
        }
    }
}
