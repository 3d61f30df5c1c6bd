package com.bribero.android.mypage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.PushMessage;
import com.bribero.android.util.CommonUtil;

import java.util.List;

public class PushMessageAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private int mResId;
    private List<PushMessage> mMessages;

    static class PushMessageViewHolder {
        ImageView point;
        TextView message;
        TextView time;
    }

    public PushMessageAdapter(Context context, int resId) {
        mInflater = LayoutInflater.from(context);
        mResId = resId;
    }

    public void setPushMessages(List<PushMessage> objects) {
        mMessages = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(mResId, null);
            PushMessageViewHolder viewHolder = new PushMessageViewHolder();
            viewHolder.point = (ImageView) v.findViewById(R.id.push_point);
            viewHolder.message = (TextView) v.findViewById(R.id.push_msg);
            viewHolder.time = (TextView) v.findViewById(R.id.push_time);
            v.setTag(viewHolder);
        }
        PushMessageViewHolder viewHolder = (PushMessageViewHolder) v.getTag();
        viewHolder.point.setVisibility(mMessages.get(position).isUnread() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.message.setText(mMessages.get(position).getMessage());
        viewHolder.time.setText(CommonUtil.formatTimeMillis(mMessages.get(position).getTime(), "yyyy-MM-dd HH:mm:ss"));
        return v;
    }

    @Override
    public int getCount() {
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages == null ? null : mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
