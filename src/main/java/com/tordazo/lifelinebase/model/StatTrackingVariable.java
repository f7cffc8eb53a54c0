/*
 * Holds one tracked stat as a name, an icon file base name and an integer value, and moves it
 * through an Android Parcel as an array of three strings. writeToParcel and the Parcel constructor
 * must agree on the order name, icon, value, and CREATOR rebuilds objects through that constructor
 * when a parcel is read back.
 */
package com.tordazo.lifelinebase.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StatTrackingVariable implements Parcelable {
    String variableName;
    String variableIconFilename;
    Integer value;

    public StatTrackingVariable(String variableName, String variableIconFilename, Integer value) {
        this.variableName = variableName;
        this.variableIconFilename = variableIconFilename;
        this.value = value;
    }

    public StatTrackingVariable(Parcel in) {
        // Sized to three to match the array that writeToParcel writes.
        String[] data = new String[3];


        in.readStringArray(data);

        // Order is important!
        variableName = data[0];
        variableIconFilename = data[1];
        // The value arrives as text, so a null or non-numeric entry makes parseInt throw
        // NumberFormatException here.
        value = Integer.parseInt(data[2]);
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableIconFilename() {
        // The extension is added on every read, so a stored "heart" comes back as "heart.png"; a
        // name passed in with ".png" already would come back as "heart.png.png".
        return variableIconFilename+".png";
    }

    public void setVariableIconFilename(String variableIconFilename) {
        this.variableIconFilename = variableIconFilename;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Integer.toString unboxes value, so value must be non-null before the object is written
        // to a parcel.
        dest.writeStringArray(new String[] {this.variableName,
                this.variableIconFilename,
                Integer.toString(this.value)
        });
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StatTrackingVariable createFromParcel(Parcel in) {
            return new StatTrackingVariable(in);
        }

        public StatTrackingVariable[] newArray(int size) {
            return new StatTrackingVariable[size];
        }
    };

}
