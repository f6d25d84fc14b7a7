/*
 * Parcelable record for one entry in the file list: its name, its type (directory or file),
 * display date text and creation date. toString returns the name.
 */
package ru.dalbefen.reidmobile;

import android.os.Parcel;
import android.os.Parcelable;

public class FileListItemInfo implements Parcelable{
	static final int FILE_TYPE_DIR = 0;
	static final int FILE_TYPE_FILE = 1;
	public String FileName;
	public int FileType;
	/**
	 * FileIndex is not written to the parcel, so a copy read back from a parcel has 0 here.
	 */
	public short FileIndex;
	public String datetime;
	public CommonReid.FDateTime createDate;
	
	@Override
	public String toString() {
		// Returns FileName, so a plain ArrayAdapter view shows the name.
		return FileName;
	}
	
	public static final Parcelable.Creator<FileListItemInfo> CREATOR = new Parcelable.Creator<FileListItemInfo>(){

		@Override
		public FileListItemInfo createFromParcel(Parcel source) {
			// Fields must be read in the same order writeToParcel writes them: name, type, date
			// text, then the serialized createDate.
			FileListItemInfo fileitem = new FileListItemInfo();
			fileitem.FileName = source.readString();
			fileitem.FileType = source.readInt();
			fileitem.datetime = source.readString();
			fileitem.createDate = (CommonReid.FDateTime) source.readSerializable();
			return fileitem;
		}

		@Override
		public FileListItemInfo[] newArray(int size) {
			return new FileListItemInfo[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(FileName);
		dest.writeInt(FileType);
		dest.writeString(datetime);
		// createDate goes through Java serialization, so CommonReid.FDateTime must be
		// Serializable.
		dest.writeSerializable(createDate);
	}

}
