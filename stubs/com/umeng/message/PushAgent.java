/*
 * Stand-in for the Umeng push client (com.umeng.message), which no registry serves: the members
 * the app calls. Messages arrive the way the push service hands them to the client, as a broadcast
 * ACTION_RECEIVE whose "body" extra is the message JSON (see UMessage). A notification message is
 * shown with the message handler's notification; tapping it reaches the click handler. A "custom"
 * message goes to the message handler's dealWithCustomMessage.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAgent {
    public static final String ACTION_RECEIVE = "com.umeng.message.RECEIVE";
    public static final String ACTION_CLICK = "com.umeng.message.CLICK";
    public static final String EXTRA_BODY = "body";

    private static PushAgent sInstance;
    private final Context mContext;
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler mClickHandler = new UmengNotificationClickHandler();
    private boolean mEnabled;
    private int mNotificationId;

    private PushAgent(Context context) {
        mContext = context;
    }

    /** One agent per application. */
    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PushAgent(context.getApplicationContext());
        }
        return sInstance;
    }

    public void enable(final IUmengRegisterCallback callback) {
        if (!mEnabled) {
            mEnabled = true;
            IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
            filter.addAction(ACTION_CLICK);
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        final String registrationId = UmengRegistrar.register(mContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegistered(registrationId);
            }
        });
    }

    /** The real client reports the start to its statistics; nothing is kept here. */
    public void onAppStart() {
    }

    public void setDebugMode(boolean debug) {
        Log.d("PushAgent", "debug mode " + debug);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String body = intent.getStringExtra(EXTRA_BODY);
            UMessage msg;
            try {
                msg = new UMessage(new JSONObject(body));
            } catch (JSONException | NullPointerException e) {
                Log.e("PushAgent", "bad message: " + body);
                return;
            }
            if (ACTION_CLICK.equals(intent.getAction())) {
                mClickHandler.handleMessage(context, msg);
            } else if ("custom".equals(msg.display_type)) {
                mMessageHandler.dealWithCustomMessage(context, msg);
            } else {
                Notification notification = mMessageHandler.getNotification(context, msg);
                if (notification.icon == 0) {
                    notification.icon = context.getApplicationInfo().icon;
                }
                int id = ++mNotificationId;
                Intent click = new Intent(ACTION_CLICK).setPackage(context.getPackageName()).putExtra(EXTRA_BODY, body);
                notification.contentIntent = PendingIntent.getBroadcast(context, id, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
            }
        }
    };
}
