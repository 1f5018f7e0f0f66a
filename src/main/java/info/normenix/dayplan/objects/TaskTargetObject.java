/*
 * A task target value with an integer Id and a display Title, which toString returns so list
 * widgets show the title. It can be written to an Android Parcel and rebuilt from one, which lets
 * TaskTemplateObject keep it in a Bundle.
 */
package info.normenix.dayplan.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskTargetObject implements Parcelable{

    public int Id;
    public String Title;

    public TaskTargetObject() {

    }

    public TaskTargetObject(int id, String title) {
        Id = id;
        Title = title;
    }

    public String toString() {
        return Title;
    }

    public static final Parcelable.Creator<TaskTargetObject> CREATOR
            = new Parcelable.Creator<TaskTargetObject>() {
        public TaskTargetObject createFromParcel(Parcel in) {
            TaskTargetObject m = new TaskTargetObject();
            m.Id = in.readInt();
            m.Title = in.readString();
            return m;
        }

        public TaskTargetObject[] newArray(int size) {
            return new TaskTargetObject[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes Id and then Title. createFromParcel reads them back in this same order, so the two
     * methods must change together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(Id);
        out.writeString(Title);
    }
}
