// Stand-in for Play services' SafeParcelReader and SafeParcelWriter.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads and writes the SafeParcelable layout: a field header is one int with the field id in the
 * low 16 bits and the size in the high 16 bits (0xFFFF there means the size follows as an int).
 * An object is field 20293 whose size covers all of its fields.
 */
public final class SafeParcelUtils {
  private static final int OBJECT_HEADER = 20293;

  private SafeParcelUtils() {}

  /** Thrown when the parcel does not hold what the header promises. */
  public static final class ParseException extends RuntimeException {
    public ParseException(String message) {
      super(message);
    }
  }

  public static int readSize(Parcel parcel, int header) {
    return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >> 16) & 0xFFFF : parcel.readInt();
  }

  /** Reads the object header and returns the position where the object ends. */
  public static int validateObjectHeader(Parcel parcel) {
    int header = parcel.readInt();
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if ((char) header != OBJECT_HEADER) {
      throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header));
    }
    int end = start + size;
    if (end < start || end > parcel.dataSize()) {
      throw new ParseException("Size read is invalid start=" + start + " end=" + end);
    }
    return end;
  }

  public static int readHeader(Parcel parcel) {
    return validateObjectHeader(parcel);
  }

  public static int readObjectEnd(Parcel parcel) {
    return validateObjectHeader(parcel);
  }

  public static void ensureAtEnd(Parcel parcel, int end) {
    if (parcel.dataPosition() != end) {
      throw new ParseException("Overread allowed size end=" + end);
    }
  }

  public static void ensureEnd(Parcel parcel, int end) {
    ensureAtEnd(parcel, end);
  }

  public static void finishHeader(Parcel parcel, int end) {
    ensureAtEnd(parcel, end);
  }

  public static void skipUnknownField(Parcel parcel, int header) {
    parcel.setDataPosition(parcel.dataPosition() + readSize(parcel, header));
  }

  public static void skipField(Parcel parcel, int header) {
    skipUnknownField(parcel, header);
  }

  public static int readInt(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    if (size != 4) {
      throw new ParseException("Expected size 4 got " + size);
    }
    return parcel.readInt();
  }

  public static String createString(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    String value = parcel.readString();
    parcel.setDataPosition(start + size);
    return value;
  }

  public static String readString(Parcel parcel, int header) {
    return createString(parcel, header);
  }

  public static ArrayList<String> createStringList(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    ArrayList<String> value = parcel.createStringArrayList();
    parcel.setDataPosition(start + size);
    return value;
  }

  public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    int size = readSize(parcel, header);
    int start = parcel.dataPosition();
    if (size == 0) {
      return null;
    }
    T value = creator.createFromParcel(parcel);
    parcel.setDataPosition(start + size);
    return value;
  }

  /** Writes a field header with a size to be filled in later and returns where the data starts. */
  private static int beginField(Parcel parcel, int id) {
    parcel.writeInt(0xFFFF0000 | id);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  private static void finishField(Parcel parcel, int start) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }

  public static int beginObjectHeader(Parcel parcel) {
    return beginField(parcel, OBJECT_HEADER);
  }

  public static void finishObjectHeader(Parcel parcel, int start) {
    finishField(parcel, start);
  }

  public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
    if (value == null) {
      if (writeNull) {
        parcel.writeInt(id);
      }
      return;
    }
    int start = beginField(parcel, id);
    parcel.writeString(value);
    finishField(parcel, start);
  }

  public static void writeInt(Parcel parcel, int id, int value) {
    parcel.writeInt(0x40000 | id);
    parcel.writeInt(value);
  }

  public static void writeStringList(Parcel parcel, int id, java.util.List<String> value) {
    if (value == null) {
      return;
    }
    int start = beginField(parcel, id);
    parcel.writeStringList(value);
    finishField(parcel, start);
  }

  public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
    if (value == null) {
      return;
    }
    int start = beginField(parcel, id);
    value.writeToParcel(parcel, flags);
    finishField(parcel, start);
  }
}
