/*
 * Packs a Bluetooth device's name, two info strings, type, four status flags and its
 * BluetoothDevice into a Parcel so the whole record can travel in Intents and Bundles.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order; each
 * boolean travels as an int, 1 for true and 0 for false.
 */
package ru.dalbefen.reidmobile;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BTDeviceInfo implements Parcelable {
    public String 	deviceName, deviceInfo, deviceInfoExt;
    public int			devType;
    public boolean 		isRetrieveInfo, needRetrieveInfo, Bonded, isOnline;
    /**
     * Package-private and also parcelled; a null device is written and read back as null.
     */
    BluetoothDevice device;

    @Override
    public int describeContents() {
        // Holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceInfo);
        dest.writeString(deviceInfoExt);
        dest.writeInt(devType);
        dest.writeInt(isRetrieveInfo ? 1 : 0);
        dest.writeInt(needRetrieveInfo ? 1 : 0);
        dest.writeInt(Bonded ? 1 : 0);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeParcelable(device, flags);
    }

    public static final Parcelable.Creator<BTDeviceInfo> CREATOR = new Parcelable.Creator<BTDeviceInfo>() {
        @Override
        public BTDeviceInfo[] newArray(int size) {
            return new BTDeviceInfo[size];
        }

        @Override
        public BTDeviceInfo createFromParcel(Parcel source) {
            BTDeviceInfo devinfo = new BTDeviceInfo();
            devinfo.deviceName = source.readString();
            devinfo.deviceInfo = source.readString();
            devinfo.deviceInfoExt = source.readString();
            devinfo.devType = source.readInt();
            devinfo.isRetrieveInfo = (source.readInt() == 1);
            devinfo.needRetrieveInfo = (source.readInt() == 1);
            devinfo.Bonded = (source.readInt() == 1);
            devinfo.isOnline = (source.readInt() == 1);
            // A null class loader means the framework's default loader, which finds
            // BluetoothDevice because it is a platform class.
            devinfo.device = source.readParcelable(null);
            return devinfo;
        }
    };
}
