/*
 * Parses a five-field cron-like expression (minute, hour, day of month, month, day of week) into
 * SchemePart objects, each holding a boolean table of accepted values for one field. The
 * constructor parses once and turns any bad expression into a ProcessingException. trigger turns a
 * Calendar into the five field values and fires only when every field has at least one part
 * accepting its value. getInterval tells callers to poll once a minute.
 */
package tcc.batch.server.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import tcc.batch.server.ProcessingException;
import tcc.batch.server.TimeScheme;
import tcc.batch.server.TimerEntity;
import tcc.utils.None;

public class TimeSchemeImpl implements TimeScheme {
 
 /**
  * Field indexes: they fix both the order of whitespace-separated fields in the scheme and the
  * slots of the units array in trigger.
  */
 private final static int MINUTE = 0;
 private final static int HOUR = 1;
 private final static int DAY = 2;
 private final static int MONTH = 3;
 private final static int WEEK = 4;
 
 private String scheme;
 private SchemePart[] parts;
 private final long interval = 60 * 1000;
 private TimerEntity entity = null;

 public TimeSchemeImpl(String scheme, TimerEntity en) {
  None.notNull(scheme, "scheme");
  this.scheme = scheme;
  entity = en; 
  try {
   parts = parse();
  } catch (Exception e) {
   throw new ProcessingException("Invalid scheme", e);
  }
 }
 
 public long getInterval() {
  return interval;
 }
 
 /**
  * Sunday maps to 0 via DAY_OF_WEEK minus one and months are shifted to 1-12, matching the ranges
  * in createScheme. Checking stops at the first field with no accepting part, e.g. with "0 0 * *
  * 0" at 10:00 the minute passes, hour 10 fails, so false.
  */
 public boolean trigger(Calendar rightNow) {
  int[] units = new int[5];
  int l = units.length;
  for (int i = 0; i < l; i++) {
   switch (i) {
    case MINUTE : 
     units[i] = rightNow.get(Calendar.MINUTE); 
     break;
    case HOUR :
     units[i] = rightNow.get(Calendar.HOUR_OF_DAY); 
     break;
    case DAY :
     units[i] = rightNow.get(Calendar.DAY_OF_MONTH); 
     break;
    case MONTH :
     units[i]  = rightNow.get(Calendar.MONTH) + 1; 
     break;
    case WEEK :
     units[i] = rightNow.get(Calendar.DAY_OF_WEEK) - 1; 
     break;
    default : throw new ProcessingException("Invalid scheme type: " + i);
   }
  } 
  boolean allAvailable = true;
  boolean typeAvailable = false; 
  for (int i = 0; i < l; i++) {
   typeAvailable = false;
   int t = parts.length;
   for (int j = 0; j < t; j++) { 
    if (parts[j].getType() == i) {
     typeAvailable = typeAvailable || parts[j].available(units[i]);
     if (typeAvailable) {
      break;
     }
    }
   }
   allAvailable = allAvailable && typeAvailable;
   if (!allAvailable) {
    return allAvailable;
   }
  }
  return allAvailable;
 }
 
 /**
  * Each token advances the field index and each comma item becomes its own part of that field, so
  * "0,30 * * * *" yields two minute parts. Fewer than five tokens fail the check below; a sixth
  * reaches createScheme with index 5 and fails there.
  */
 private SchemePart[] parse() {  
  StringTokenizer st = new StringTokenizer(scheme);
  int type = -1; 
  String part = null;
  String[] us = null;
  List<SchemePart> list = new ArrayList<SchemePart>();  
  while (st.hasMoreTokens()) {
   type ++;
   part = st.nextToken();
   us = part.split(","); 
   int l = us.length;
   for (int i = 0; i < l; i++) {
    list.add(createScheme(type, us[i]));
   } 
  }
  if (type != 4) {
   throw new ProcessingException("Invalid scheme definition"); 
  }
  SchemePart[] ret = new SchemePart[list.size()];
  list.toArray(ret); 
  return ret;
 } 
 
 /**
  * Splits an item into a value part and an optional step after '/', where the value is '*', a
  * from-to range or a single number.
  */
 public SchemePart createScheme(int type, String  scheme) {  
  int sep = 1;
  int min = 0;
  int max = 0;
  boolean all = false;
  boolean scope = false;
  int from = 0;
  int to = 0;
  int unit = 0;
  switch(type) {
   case MINUTE : min = 0; max = 59; break;
   case HOUR : min = 0; max = 23; break;
   case DAY : min = 1; max = 31; break;
   case MONTH : min = 1; max = 12; break;
   case WEEK : min = 0; max = 6; break;
   default: throw new ProcessingException("Invalid scheme type: " + type);
  }  
  //e.g:
  //* * * * *  every minute
  //0 0 * * *  everyday at 0:00 
  //0 0 * * 0  every Sunday at 0:00 
  //0 0 1 * *  every month at 0:00, at the 1st day
  //0 0 1 9 *  every year at 0:00, at the  1st day of September
      
  //Find the '/' sign to divide the scheme into two part: prefix and end, also with sep number
  int p = scheme.indexOf('/');
  String pre = scheme;
  String suffix = null;
  if (p != -1) {
   pre = scheme.substring(0, p);
   suffix = scheme.substring(p + 1); 
  }
  if (None.isNonBlank(suffix)) {
   sep = Integer.parseInt(suffix);
  }
  
  //Get the prefix and calculate all required paramenters
  if ("*".equals(pre)) {
   all = true;
  } else {
   int i = pre.indexOf('-');
   if (i != -1) {
    scope = true;
    from = Integer.parseInt(pre.substring(0, i));
    to = Integer.parseInt(pre.substring(i + 1));   
   } else {
    unit = Integer.parseInt(pre);
   }
  } 
  
  //Verify the parameters 
  int len = max - min + 1;
  // The step must be at least 1 and below the field's span, so minutes accept 1 to 59 and weekdays
  // 1 to 6; a range may have from above to, which wraps.
  if (sep <= 0 || sep >= len) {
   throw new ProcessingException("Invalid sep number: " + sep);
  } 
  if (scope) {
   if (from < min || from > max || to < min || to > max) {
    throw new ProcessingException("Invalid scope: " + pre);
   } 
  } else if (!all) {
   if (unit < min || unit > max) {
    throw new ProcessingException("Invalid unit: " + pre);
   }  
  } 
  // For a single number the step has no effect: "5/3" in minutes marks only 5.
  SchemePart sch = new SchemePart(type, sep, min, max, scheme);
  if (all) {
   sch.setUnitsInScope(min, max);
  } else if (scope) {
   sch.setUnitsInScope(from, to);  
  } else {
   sch.setUnitsInScope(unit, unit);
  }
  return sch;
 }
 
 public String getScheme() {
  return this.scheme;
 }

 public class SchemePart {
   
  protected int type;
  protected int sep;
  protected int min;
  protected int max;
  protected int len;
  protected boolean[] originUnits;
  protected String exp; 
   
  public SchemePart(int type, int sep, int min, int max, String exp) {
   this.type = type;
   this.sep = sep;
   this.min = min;
   this.max = max;
   this.exp = exp;
   this.len = max - min + 1;
   this.originUnits = new boolean[len];
  } 
   
  public int getType() {
   return type;
  }
  public int getSep() {
   return sep;
  }
  public int getMin() {
   return min;
  }
  public int getMax() {
   return max;
  }
  public String getExp() {
   return exp;
  }
   
  /**
   * Marks every sep-th unit counted from from, as cron does. When from > to, the range wraps past
   * max back to min. Indexes are offset by min, so day 1 is slot 0.
   */
  public void setUnitsInScope(int from, int to) {
   if (from <= to) {
    for (int i = from; i <= to; i += sep) {
     originUnits[i - min] = true; 
    }
   } else {
    int i = from;
    for (; i <= max; i += sep) {
     originUnits[i - min] = true; 
    }
    // Subtracting len moves the first value past max to its place from min, e.g. hours "22-2/2"
    // mark 22, then 24 becomes 0, then 2.
    for (i -= len; i <= to; i += sep) {
     originUnits[i - min] = true; 
    }
   } 
  }
   
  /**
   * A value's slot is the value minus min, e.g. day 31 is slot 30; a value above max is first
   * reduced modulo the span.
   */
  public boolean available(int i) {
   int currentAt = ((i > max) ? (i % len) : i) - min;
   return originUnits[currentAt];
  }
 }
 
 @Override
 public TimerEntity getTimerEntity() {
  return this.entity;
 }
 
}
