/*
 * Immutable description of a scheduled alarm: its type, interval in milliseconds, action string
 * and request code. Equality, hashCode and hashKey all use the same four fields, so equal alarms
 * give equal hashes and equal keys. The alarm crosses process boundaries as a Parcelable:
 * writeToParcel and the Parcel constructor handle the fields in the same fixed order.
 */
package cz.o2.mujsignal.utils.alarm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single Alarm
 */
public class Alarm implements Parcelable {

    public enum Type {
        REPEATING, ONEOFF
    }

    public final Type TYPE;
    public final int INTERVAL;
    public final String ACTION;
    public final int REQUEST_CODE;

    /**
     * The request code defaults to 0, which toString treats as unset and leaves out.
     */
    public Alarm(Type type, int intervalMillis, String action) {
        this(type, intervalMillis, action, 0);
    }

    /**
     * A null type or action is rejected here, so equals, hashCode and hashKey can dereference both
     * without checks. The interval is not validated.
     */
    public Alarm(Type type, int intervalMillis, String action, int requestCode) {
        if (type == null)
            throw new IllegalArgumentException("Alarm type must not be null");
        if (action == null)
            throw new IllegalArgumentException("Action must not be null");

        TYPE = type;
        INTERVAL = intervalMillis;
        ACTION = action;
        REQUEST_CODE = requestCode;
    }

    /**
     * The reads must follow writeToParcel's order: type name, interval, action, request code. Java
     * evaluates arguments left to right, so the sequence holds. An unknown type name makes
     * Type.valueOf throw IllegalArgumentException.
     */
    public Alarm(Parcel parcel) {
        this(Type.valueOf(parcel.readString()), parcel.readInt(), parcel.readString(), parcel.readInt());
    }

    /**
     * For example, Alarm(REPEATING, 60000, "X") gives "Alarm-REPEATING-60000-X-0".
     */
    public String hashKey() {
        return "Alarm-" + TYPE + "-" + String.valueOf(INTERVAL) + "-" + ACTION + "-" + String.valueOf(REQUEST_CODE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // The getClass comparison means an instance of a subclass never equals a plain Alarm.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Alarm other = (Alarm)obj;

        return TYPE.equals(other.TYPE) && INTERVAL == other.INTERVAL && ACTION.equals(other.ACTION)
                && REQUEST_CODE == other.REQUEST_CODE;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 37. Overflow wraps silently, which is harmless
        // for a hash.
        int hash = 1;

        hash = hash * 37 + TYPE.hashCode();
        hash = hash * 37 + INTERVAL;
        hash = hash * 37 + ACTION.hashCode();
        hash = hash * 37 + REQUEST_CODE;

        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (Type.REPEATING.equals(TYPE))
            sb.append("RepeatingAlarm");
        else
            sb.append("Alarm");

        sb.append(" {");
        sb.append("Interval: " + String.valueOf(INTERVAL));
        sb.append(", Action: " + ACTION);
        if (REQUEST_CODE != 0)
            sb.append(", RequestCode: " + String.valueOf(REQUEST_CODE));
        sb.append("}");

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type does not override toString, so this writes the enum constant name that Type.valueOf
        // reads back.
        dest.writeString(TYPE.toString());
        dest.writeInt(INTERVAL);
        dest.writeString(ACTION);
        dest.writeInt(REQUEST_CODE);
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            // A negative size is clamped to 0 instead of throwing NegativeArraySizeException.
            return new Alarm[Math.max(size, 0)];
        }
    };

}
