/*
 * Holds one immutable weekly schedule: a yes/no flag for each of the seven days, a start and an
 * end time of day as hour and minute, and two optional strings named start and end. The Builder
 * keeps each value in a boxed field so it can tell "unset" apart from false or zero. build demands
 * all eleven day and time values and unboxes them into the private constructor, while start and
 * end stay optional. The start and end setters are protected, so only code in this package or in
 * subclasses of the Builder can set them. equals and hashCode cover all thirteen fields.
 */
package com.nortafen.sdk.residential.key;

final class AutoValue_KeySchedule extends KeySchedule {

  private final boolean monday;
  private final boolean tuesday;
  private final boolean wednesday;
  private final boolean thursday;
  private final boolean friday;
  private final boolean saturday;
  private final boolean sunday;
  /**
   * The hour and minute fields accept any int; nothing here checks their ranges or that the end
   * falls after the start.
   */
  private final int startHour;
  private final int startMinute;
  private final int endHour;
  private final int endMinute;
  private final String start;
  private final String end;

  private AutoValue_KeySchedule(
      boolean monday,
      boolean tuesday,
      boolean wednesday,
      boolean thursday,
      boolean friday,
      boolean saturday,
      boolean sunday,
      int startHour,
      int startMinute,
      int endHour,
      int endMinute,
      String start,
      String end) {
    this.monday = monday;
    this.tuesday = tuesday;
    this.wednesday = wednesday;
    this.thursday = thursday;
    this.friday = friday;
    this.saturday = saturday;
    this.sunday = sunday;
    this.startHour = startHour;
    this.startMinute = startMinute;
    this.endHour = endHour;
    this.endMinute = endMinute;
    this.start = start;
    this.end = end;
  }

  @Override
  public boolean monday() {
    return monday;
  }

  @Override
  public boolean tuesday() {
    return tuesday;
  }

  @Override
  public boolean wednesday() {
    return wednesday;
  }

  @Override
  public boolean thursday() {
    return thursday;
  }

  @Override
  public boolean friday() {
    return friday;
  }

  @Override
  public boolean saturday() {
    return saturday;
  }

  @Override
  public boolean sunday() {
    return sunday;
  }

  @Override
  public int startHour() {
    return startHour;
  }

  @Override
  public int startMinute() {
    return startMinute;
  }

  @Override
  public int endHour() {
    return endHour;
  }

  @Override
  public int endMinute() {
    return endMinute;
  }

  @Override
  public String start() {
    return start;
  }

  @Override
  public String end() {
    return end;
  }

  @Override
  public String toString() {
    return "KeySchedule{"
        + "monday=" + monday + ", "
        + "tuesday=" + tuesday + ", "
        + "wednesday=" + wednesday + ", "
        + "thursday=" + thursday + ", "
        + "friday=" + friday + ", "
        + "saturday=" + saturday + ", "
        + "sunday=" + sunday + ", "
        + "startHour=" + startHour + ", "
        + "startMinute=" + startMinute + ", "
        + "endHour=" + endHour + ", "
        + "endMinute=" + endMinute + ", "
        + "start=" + start + ", "
        + "end=" + end
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof KeySchedule) {
      KeySchedule that = (KeySchedule) o;
      // Days and times compare with == because they are primitives; only start and end need the
      // null-aware test.
      return this.monday == that.monday()
          && this.tuesday == that.tuesday()
          && this.wednesday == that.wednesday()
          && this.thursday == that.thursday()
          && this.friday == that.friday()
          && this.saturday == that.saturday()
          && this.sunday == that.sunday()
          && this.startHour == that.startHour()
          && this.startMinute == that.startMinute()
          && this.endHour == that.endHour()
          && this.endMinute == that.endMinute()
          && (this.start == null ? that.start() == null : this.start.equals(that.start()))
          && (this.end == null ? that.end() == null : this.end.equals(that.end()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    h$ ^= monday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= tuesday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= wednesday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= thursday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= friday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= saturday ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= sunday ? 1231 : 1237;
    h$ *= 1000003;
    // Int fields go into the fold unchanged; for example, a startHour of 9 XORs 9 into the running
    // value after that step's multiplication.
    h$ ^= startHour;
    h$ *= 1000003;
    h$ ^= startMinute;
    h$ *= 1000003;
    h$ ^= endHour;
    h$ *= 1000003;
    h$ ^= endMinute;
    h$ *= 1000003;
    h$ ^= (start == null) ? 0 : start.hashCode();
    h$ *= 1000003;
    h$ ^= (end == null) ? 0 : end.hashCode();
    return h$;
  }

  static final class Builder extends KeySchedule.Builder {
    /**
     * Boxed types let null mean "never set"; with primitive boolean and int, a builder that
     * skipped monday would look the same as one that set it to false, and build could not catch
     * the gap.
     */
    private Boolean monday;
    private Boolean tuesday;
    private Boolean wednesday;
    private Boolean thursday;
    private Boolean friday;
    private Boolean saturday;
    private Boolean sunday;
    private Integer startHour;
    private Integer startMinute;
    private Integer endHour;
    private Integer endMinute;
    private String start;
    private String end;
    Builder() {
    }
    @Override
    public KeySchedule.Builder monday(boolean monday) {
      this.monday = monday;
      return this;
    }
    @Override
    public KeySchedule.Builder tuesday(boolean tuesday) {
      this.tuesday = tuesday;
      return this;
    }
    @Override
    public KeySchedule.Builder wednesday(boolean wednesday) {
      this.wednesday = wednesday;
      return this;
    }
    @Override
    public KeySchedule.Builder thursday(boolean thursday) {
      this.thursday = thursday;
      return this;
    }
    @Override
    public KeySchedule.Builder friday(boolean friday) {
      this.friday = friday;
      return this;
    }
    @Override
    public KeySchedule.Builder saturday(boolean saturday) {
      this.saturday = saturday;
      return this;
    }
    @Override
    public KeySchedule.Builder sunday(boolean sunday) {
      this.sunday = sunday;
      return this;
    }
    @Override
    public KeySchedule.Builder startHour(int startHour) {
      this.startHour = startHour;
      return this;
    }
    @Override
    public KeySchedule.Builder startMinute(int startMinute) {
      this.startMinute = startMinute;
      return this;
    }
    @Override
    public KeySchedule.Builder endHour(int endHour) {
      this.endHour = endHour;
      return this;
    }
    @Override
    public KeySchedule.Builder endMinute(int endMinute) {
      this.endMinute = endMinute;
      return this;
    }
    /**
     * Unlike the other setters, this one is protected, and build does not check it, so a schedule
     * built without calling it carries null here.
     */
    @Override
    protected KeySchedule.Builder start(String start) {
      this.start = start;
      return this;
    }
    @Override
    protected KeySchedule.Builder end(String end) {
      this.end = end;
      return this;
    }
    @Override
    public KeySchedule build() {
      // Names every unset day and time field in declaration order; a Builder given only the seven
      // day flags fails with "Missing required properties: startHour startMinute endHour
      // endMinute".
      String missing = "";
      if (this.monday == null) {
        missing += " monday";
      }
      if (this.tuesday == null) {
        missing += " tuesday";
      }
      if (this.wednesday == null) {
        missing += " wednesday";
      }
      if (this.thursday == null) {
        missing += " thursday";
      }
      if (this.friday == null) {
        missing += " friday";
      }
      if (this.saturday == null) {
        missing += " saturday";
      }
      if (this.sunday == null) {
        missing += " sunday";
      }
      if (this.startHour == null) {
        missing += " startHour";
      }
      if (this.startMinute == null) {
        missing += " startMinute";
      }
      if (this.endHour == null) {
        missing += " endHour";
      }
      if (this.endMinute == null) {
        missing += " endMinute";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The Boolean and Integer fields unbox here into the constructor's primitives; the check
      // above guarantees none is null, since unboxing a null would throw NullPointerException at
      // this call.
      return new AutoValue_KeySchedule(
          this.monday,
          this.tuesday,
          this.wednesday,
          this.thursday,
          this.friday,
          this.saturday,
          this.sunday,
          this.startHour,
          this.startMinute,
          this.endHour,
          this.endMinute,
          this.start,
          this.end);
    }
  }

}
