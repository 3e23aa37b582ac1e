/*
 * Queries the gateway's v1 endpoints through the request helpers inherited from HuaweiApiClient
 * and turns single tag values into results: login state, unread SMS count, notification count and
 * basic device info. Each method makes one request and declares the helpers' exceptions without
 * catching them.
 */
package cz.o2.mujsignal.connector.huawei.v1;

import android.content.Context;

import cz.o2.mujsignal.connector.huawei.HuaweiApiClient;
import cz.o2.mujsignal.connector.huawei.exception.HostUnreachableException;
import cz.o2.mujsignal.connector.huawei.exception.HuaweiApiExceptions;
import cz.o2.mujsignal.connector.huawei.model.BasicDeviceInfo;

import java.net.InetAddress;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

public class HuaweiAPIv1Client extends HuaweiApiClient {

    public HuaweiAPIv1Client(Context ctx, InetAddress gatewayAddress) throws XmlPullParserException {
        super(ctx, gatewayAddress);
    }

    /**
     * Only the exact text "0" in the State tag counts as logged in; a missing value or any other
     * text gives false.
     */
    @Override
    public Boolean isLoggedIn() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
        String value = callActionForValue(HuaweiAPIv1Uri.SESSION_STATE, "State");
        return "0".equals(value);
    }

    public Integer getUnreadSmsCount() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
        String value = callActionForValue(HuaweiAPIv1Uri.SMS_COUNT, "NewMsg");
        // A missing value counts as zero, while non-numeric text throws NumberFormatException from
        // Integer.valueOf; getNotificationCount below follows the same rule.
        return value != null ? Integer.valueOf(value) : Integer.valueOf(0);
    }

    public Integer getNotificationCount() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
        String value = callActionForValue(HuaweiAPIv1Uri.CHECK_NOTIFICATIONS, "UnreadMessage");
        return value != null ? Integer.valueOf(value) : Integer.valueOf(0);
    }

    public BasicDeviceInfo getDeviceInfo() throws HostUnreachableException, HuaweiApiExceptions.PermissionDeniedException {
        Document d = get(HuaweiAPIv1Uri.DEVICE_BASICINFO);
        // Null when the document is null or lacks any of the three device tags.
        return BasicDeviceInfo.fromResponse(d);
    }
}
