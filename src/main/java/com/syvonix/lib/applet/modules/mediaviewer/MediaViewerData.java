/*
 * Holds one media item for a viewer: its kind (image or video constant), a URL, an optional poster
 * string and a menu flag. It is Parcelable, so it can travel in an Intent or Bundle. writeToParcel
 * and the Parcel constructor must handle the four fields in the same order: int, string, string,
 * byte.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaViewerData implements Parcelable {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private int type;
    private String url;
    private String poster;
    private boolean showMenu;

    /**
     * Leaves poster null and showMenu false. Both are still written by writeToParcel, and
     * Parcel.writeString accepts null.
     */
    public MediaViewerData(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public MediaViewerData(int type, String url, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.showMenu = showMenu;
    }

    public MediaViewerData(int type, String url, String poster, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.poster = poster;
        this.showMenu = showMenu;
    }

    protected MediaViewerData(Parcel in) {
        type = in.readInt();
        url = in.readString();
        poster = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads back
        // as true.
        showMenu = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(poster);
        dest.writeByte((byte) (showMenu ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Lets Android rebuild instances, and arrays of them, from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<MediaViewerData> CREATOR = new Creator<MediaViewerData>() {
        @Override
        public MediaViewerData createFromParcel(Parcel in) {
            return new MediaViewerData(in);
        }

        @Override
        public MediaViewerData[] newArray(int size) {
            return new MediaViewerData[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public boolean isShowMenu() {
        return showMenu;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }
}
