/*
 * Adapter that turns a list of chat messages into bubbles, one row per message. The adapter shares
 * the message list it was given with ArrayAdapter, so getCount and getItem read the same list that
 * add appends to. Each row shows a date header only when its day differs from the previous row's,
 * the time as hours and minutes, a background chosen by whether the logged-in user sent it, and a
 * location icon with fixed text for location messages.
 */
package com.velrilix.view.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilix.R;
import com.velrilix.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<Message> {
    private Context mContext;
    private List<Message> mMessages;
    /**
     * Holds the day text of the most recently bound row that showed a header; the header decision
     * itself compares neighbouring items, not this field.
     */
    private String actualDate;

    public ChatAdapter(Context context, List<Message> messages) {
        super(context, R.layout.adapter_chat, messages);
        mContext = context;
        mMessages = messages;
        // An empty list leaves actualDate null until a row is bound.
        if (messages.size() > 0) {
            actualDate = messages.get(0).getDateAsString();
        }
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public void add(Message object) {
        // Duplicates are detected with Message.equals. Because ChatActivity may append a sent
        // message and also receive it from a catch-up fetch, this check keeps the message from
        // appearing twice.
        if (!mMessages.contains(object)) {
            super.add(object);
        }
    }

    @Override
    public Message getItem(int location) {
        return mMessages.get(location);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated without a parent, so layout params come from the layout resource
            // itself.
            convertView = View.inflate(mContext, R.layout.adapter_chat, null);

            holder.txtMessage = (TextView) convertView.findViewById(R.id.txt_message_chat);
            holder.txtTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.lytMessage = convertView.findViewById(R.id.lyt_message);
            holder.txtDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.ivLocation = (ImageView) convertView.findViewById(R.id.iv_location);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        Date dateDeliver = message.getCreatedAt();

        // The date header is shown only when the day changes from the previous message
        if (0 == position) {
            holder.txtDate.setVisibility(View.VISIBLE);
            actualDate = message.getDateAsString();
            holder.txtDate.setText(actualDate);

        } else {
            String newDate = message.getDateAsString();
            if (newDate.equals(getItem(position - 1).getDateAsString())) {
                holder.txtDate.setVisibility(View.GONE);

            } else {
                holder.txtDate.setVisibility(View.VISIBLE);
                actualDate = message.getDateAsString();
                holder.txtDate.setText(actualDate);
            }
        }


        holder.txtMessage.setText(message.getMessage());
        // Only hours and minutes in 24-hour form are shown, for example 09:07 or 21:45; the day
        // comes from the header.
        String dateFormat = new SimpleDateFormat("HH:mm").format(dateDeliver);
        holder.txtTime.setText(dateFormat);

        // Compares the sender with the logged-in user id so that the user's own messages get the
        // sent-bubble background.
        if (message.getSender().equals(PreferenceUtil.getUserIdLogged(mContext))) {
            holder.lytMessage.setBackgroundResource(R.drawable.chat_envia);
        } else {
            holder.lytMessage.setBackgroundResource(R.drawable.puto);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.lytMessage.getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;

        // A location message's text is overwritten with a fixed sentence, so whatever text the
        // message carries is not displayed. Visibility is set in both branches for recycled rows.
        if (null != message.getLocation()) {
            holder.ivLocation.setVisibility(View.VISIBLE);
            holder.txtMessage.setText("Esta es mi ubicaci\u00f3n actual");
        } else {
            holder.ivLocation.setVisibility(View.GONE);
        }
        return convertView;

    }

    private static class ViewHolder {
        TextView txtMessage;
        TextView txtDate;
        TextView txtTime;
        View lytMessage;
        ImageView ivLocation;
    }
}
