/*
 * Saves and restores a map from string keys to Bundles on top of a parent view state. The
 * constructor reads the parent state, a count, a key array and a bundle array, then pairs keys
 * with bundles by index into a map sized to that count. writeToParcel writes the same sequence.
 * Both CREATOR entry points call that constructor, and the one without a loader passes null.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.collection.SimpleArrayMap;

public class ExtendableSavedState extends AbsSavedState {
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
    @Override
    public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
		return new ExtendableSavedState(parcel, loader);
	}
	@Override
	public ExtendableSavedState[] newArray(int size) {
		return new ExtendableSavedState[size];
	}
    @Override
    public ExtendableSavedState createFromParcel(Parcel parcel) {
		return new ExtendableSavedState(parcel, null);
	}
  };
  
  public final SimpleArrayMap<String, Bundle> extendableStates;
  
  public ExtendableSavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    // The count sizes both arrays before they are filled, because readStringArray and
    // readTypedArray fill arrays that must match the written length.
    int i = in.readInt();
    String[] keys = new String[i];
    in.readStringArray(keys);
    Bundle[] states = new Bundle[i];
    in.readTypedArray(states, Bundle.CREATOR);
    extendableStates = new SimpleArrayMap<>(i);
    for (int index = 0; index < i; index++) {
      // If a key is repeated, put replaces the earlier bundle, so the later one is kept.
      extendableStates.put(keys[index], states[index]);
    }
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("ExtendableSavedState{");
    builder.append(Integer.toHexString(System.identityHashCode(this)));
    builder.append(" states=");
    builder.append(extendableStates);
    builder.append("}");
    return builder.toString();
  }

  /**
   * Must mirror the constructor's read order: the parent state, then the count, the key array and
   * the bundle array; reordering either side breaks restore.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(getSuperState(), flags);
    int i = extendableStates.size();
    out.writeInt(i);
    String[] s = new String[i];
    Bundle[] b = new Bundle[i];
    for(int index = 0; index < i; index++) {
      s[index] = extendableStates.keyAt(index);
      b[index] = extendableStates.valueAt(index);
    }
    out.writeStringArray(s);
    out.writeTypedArray(b, 0);
  }

}
