/*
 * Builds and caches the locale's days of the week in long and short name forms, ordered from the
 * locale's first weekday, and makes each day parcelable. Both lists are filled together on first
 * access and then kept in static fields. Lookups scan them either by position in the week (Index)
 * or by Calendar day constant (OriginalIndex). Today, the next day and the previous day are all
 * resolved through the long-name list.
 */
package info.normenix.dayplan.objects;

import android.os.Parcel;
import android.os.Parcelable;

import info.normenix.dayplan.core.BusinessObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class DayOfWeekObject implements android.os.Parcelable {
	/**
	 * Null until systemReadDaysOfWeek fills it, always together with _smalldays.
	 */
	private static ArrayList<DayOfWeekObject> _days = null;
	private static ArrayList<DayOfWeekObject> _smalldays = null;

	/**
	 * Position in the locale-ordered week, starting at 0 for the locale's first weekday.
	 */
	public int Index;
	/**
	 * Calendar.DAY_OF_WEEK value, from Sunday = 1 to Saturday = 7.
	 */
	public int OriginalIndex;
	public String Title;
	public boolean IsFirstWeekDay;
	public boolean IsLastWeekDay = false;

	public static final Parcelable.Creator<DayOfWeekObject> CREATOR =
       new Parcelable.Creator<DayOfWeekObject>() {
           // Reads fields in exactly the order writeToParcel writes them; any positive int comes
           // back as true.
           public DayOfWeekObject createFromParcel(Parcel parcelIn) {
        	   DayOfWeekObject obj = new DayOfWeekObject();
        	   obj.Index = parcelIn.readInt();
        	   obj.OriginalIndex = parcelIn.readInt();
        	   obj.Title = parcelIn.readString();
        	   obj.IsFirstWeekDay = parcelIn.readInt()>0;
        	   obj.IsLastWeekDay = parcelIn.readInt()>0;
               return obj;
           }

           public DayOfWeekObject[] newArray(int size) {
               return new DayOfWeekObject[size];
           }
       };

	public DayOfWeekObject(int index, int originalIndex, String title,
			boolean isFirstWeekDay, boolean isLastWeekDay) {
		super();
		Index = index;
		OriginalIndex = originalIndex;
		Title = title;
		IsFirstWeekDay = isFirstWeekDay;
		IsLastWeekDay = isLastWeekDay;
	}

	public DayOfWeekObject() {
		super();
	}
	
	public static DayOfWeekObject getCurrentDay() {
		int ind = BusinessObject.get_instance(null).getLocaleCalendar().get(Calendar.DAY_OF_WEEK);
		
		// Maps today's Calendar constant to a cached day; if no day has that OriginalIndex, the
		// same number is retried as a position.
		DayOfWeekObject dayOfWeek = DayOfWeekObject.getWeekDayByOriginalIndex(ind);		

		return dayOfWeek==null?DayOfWeekObject.getWeekDayByIndex(ind):dayOfWeek;
	}

	public static DayOfWeekObject getSmallWeekDayByOriginalIndex(int index) {
		DayOfWeekObject res = null;
		for (DayOfWeekObject item : DayOfWeekObject.getSmallWeekDays()) {
			if (item.OriginalIndex == index) {
				res = item;
				break;
			}
		}
		return res;
	}

	public static ArrayList<DayOfWeekObject> getSmallWeekDays() {
		if (_smalldays == null)
			systemReadDaysOfWeek();
		return _smalldays;
	}

	public static DayOfWeekObject getWeekDayByIndex(int index) {
		DayOfWeekObject res = null;
		for (DayOfWeekObject item : DayOfWeekObject.getWeekDays()) {
			if (item.Index == index) {
				res = item;
				break;
			}
		}
		return res;
	}
	
	public static DayOfWeekObject getWeekDayByOriginalIndex(int index) {
		DayOfWeekObject res = null;
		for (DayOfWeekObject item : DayOfWeekObject.getWeekDays()) {
			if (item.OriginalIndex == index) {
				res = item;
				break;
			}
		}
		return res;
	}

	public static ArrayList<DayOfWeekObject> getWeekDays() {
		if (_days == null)
			systemReadDaysOfWeek();
		return _days;
	}

	private static void systemReadDaysOfWeek() {
		// The null check is repeated under the class lock so concurrent first callers build the
		// lists only once. Both statics are assigned only after the lists are filled.
		synchronized (DayOfWeekObject.class) {
			if (_days == null || _smalldays==null) {
				ArrayList<DayOfWeekObject> days = new ArrayList<DayOfWeekObject>();
				ArrayList<DayOfWeekObject> smalldays = new ArrayList<DayOfWeekObject>();				

				Locale currentLocale = BusinessObject.get_instance(null).getLocale();
				Calendar cal = Calendar.getInstance(currentLocale);
				Map<String, Integer> days_map = cal.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale);
				Map<String, Integer> days_s_map = cal.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale);
				int firstDay = cal.getFirstDayOfWeek();
				
				// Walk the week starting from the locale's first day, wrapping around
				int weekDay = firstDay;
				// Each pass adds the names whose day constant equals weekDay. For a Monday-first
				// locale this gives Monday at Index 0 through Sunday at Index 6. The loop stops
				// once every long name is placed.
				while (days.size()!=days_map.size()) {
					for (Map.Entry<String, Integer> entry : days_map.entrySet()) {
						if (entry.getValue()==weekDay) 
							days.add(new DayOfWeekObject(days.size(), entry.getValue(), entry.getKey(), weekDay==firstDay, false));					    
					}
					for (Map.Entry<String, Integer> entry : days_s_map.entrySet()) {
						if (entry.getValue()==weekDay) 
							smalldays.add(new DayOfWeekObject(smalldays.size(), entry.getValue(), entry.getKey(), weekDay==firstDay, false));					    
					}
					weekDay++;
					// After Saturday the counter drops to 0, which matches no day, so the next
					// pass moves on to Sunday = 1.
					if (weekDay>Calendar.SATURDAY) {
						weekDay = 0;
					}
				}
				
				if (days.size()>0)
					days.get(days.size()-1).IsLastWeekDay = true;

				if (smalldays.size()>0)
					smalldays.get(smalldays.size()-1).IsLastWeekDay = true;

				_days = days;
				_smalldays = smalldays;				
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public DayOfWeekObject getNextDay() {
		DayOfWeekObject day = null;

		// Saturday = 7 has no day with constant 8, so the second scan wraps to Sunday.
		for (DayOfWeekObject item : this.getWeekDays()) {
			if (item.OriginalIndex == this.OriginalIndex + 1) {
				day = item;
				break;
			}
		}
		if (day == null) {
			for (DayOfWeekObject item : this.getWeekDays()) {
				if (item.OriginalIndex == Calendar.SUNDAY) {
					day = item;
					break;
				}
			}
		}
		return day;
	}

	public DayOfWeekObject getPrevDay() {
		DayOfWeekObject day = null;

		for (DayOfWeekObject item : this.getWeekDays()) {
			if (item.OriginalIndex == this.OriginalIndex - 1) {
				day = item;
				break;
			}
		}
		if (day == null) {
			for (DayOfWeekObject item : this.getWeekDays()) {
				// Sunday = 1 has no predecessor, so the day whose constant equals the list size is
				// taken; with seven days that is Saturday = 7.
				if (item.OriginalIndex == this.getWeekDays().size()) {
					day = item;
					break;
				}
			}
		}
		return day;
	}

	@Override
	public String toString() {
		return Title;
	}

	/**
	 * The write order here defines the parcel layout that CREATOR reads back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(Index);
		out.writeInt(OriginalIndex);
		out.writeString(Title);
		out.writeInt(IsFirstWeekDay?1:0);
		out.writeInt(IsLastWeekDay?1:0);
	}
}
