/*
 * Computes scheduler run times for three moments: at startup, when checking whether a run is due,
 * and after a run finishes. Each public method comes in two forms. One reads an MScheduler into a
 * Parameters snapshot and uses the system default zone; the other takes Parameters, an instant and
 * a zone directly. Both forms check their inputs, handle the no-repeat frequency "X", and then
 * call nextAfter, which picks cron, weekday, month-day or frequency rules from the schedule type.
 * The stored next run date is the recurrence anchor, and an optional fixed wall-clock time
 * replaces the anchor's time of day.
 */
package org.compiere.model;

import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

/**
 * Scheduler time rules.  The caller supplies time and time zone.
 */
public final class SchedulerTimePolicy {

    private SchedulerTimePolicy() {
    }

    /**
     * Snapshot of scheduler settings. The two Timestamps are copied, so later changes to the
     * caller's objects do not reach it. fixedTime stays an Object; only null, Time, Timestamp or
     * String are accepted later by fixedTime.
     */
    public static final class Parameters {
        public final String scheduleType;
        public final String frequencyType;
        public final int frequency;
        public final String weekDay;
        public final int monthDay;
        public final String cronPattern;
        public final Timestamp dateNextRun;
        public final Timestamp dateLastRun;
        public final Object fixedTime;

        public Parameters(
                String scheduleType,
                String frequencyType,
                int frequency,
                String weekDay,
                int monthDay,
                String cronPattern,
                Timestamp dateNextRun,
                Timestamp dateLastRun,
                Object fixedTime) {
            this.scheduleType = scheduleType;
            this.frequencyType = frequencyType;
            this.frequency = frequency;
            this.weekDay = weekDay;
            this.monthDay = monthDay;
            this.cronPattern = cronPattern;
            this.dateNextRun = copy(dateNextRun);
            this.dateLastRun = copy(dateLastRun);
            this.fixedTime = fixedTime;
        }
    }

    /**
     * Same rules as the three-argument form, with the zone taken from the JVM default.
     */
    public static Timestamp onStartup(MScheduler scheduler, Timestamp now) {
        return onStartup(parameters(scheduler), now, ZoneId.systemDefault());
    }

    public static Timestamp onStartup(
            Parameters parameters, Timestamp now, ZoneId zone) {
        requireInputs(parameters, now, zone);
        // A no-repeat schedule that has a last run yields null. Without a fixed time, a no-repeat
        // schedule also yields null unless its stored next run is still in the future. In that
        // case frequencyAfter returns that stored date, because it lies after now.
        if (completedNoRepeat(parameters))
            return null;
        if (isNoRepeat(parameters) && fixedTime(parameters.fixedTime) == null
                && (parameters.dateNextRun == null ||
                        !parameters.dateNextRun.after(now)))
            return null;
        return nextAfter(parameters, now, zone);
    }

    public static Timestamp dueTime(MScheduler scheduler, Timestamp now) {
        return dueTime(parameters(scheduler), now, ZoneId.systemDefault());
    }

    public static Timestamp dueTime(
            Parameters parameters, Timestamp now, ZoneId zone) {
        requireInputs(parameters, now, zone);
        if (completedNoRepeat(parameters))
            return null;
        // A future stored run is returned unchanged, as a copy.
        if (parameters.dateNextRun != null &&
                parameters.dateNextRun.after(now))
            return copy(parameters.dateNextRun);

        LocalTime fixed = fixedTime(parameters.fixedTime);
        // Example: with a daily 09:00 fixed time and now at 14:00, this returns today at 09:00,
        // which is earlier than now, so the run counts as due.
        if (fixed != null && isEveryDay(parameters)) {
            // A due wall-clock time is valid in the whole day, not only after
            // one has arrived.
            return timestamp(ZonedDateTime.of(
                    local(now, zone).toLocalDate(), fixed, zone));
        }
        // A stored run that is already past is returned as it stands, so an overdue run is
        // reported rather than skipped.
        if (parameters.dateNextRun != null)
            return copy(parameters.dateNextRun);
        return nextAfter(parameters, now, zone);
    }

    public static Timestamp afterRun(MScheduler scheduler, Timestamp finished) {
        return afterRun(parameters(scheduler), finished, ZoneId.systemDefault());
    }

    public static Timestamp afterRun(
            Parameters parameters, Timestamp finished, ZoneId zone) {
        requireInputs(parameters, finished, zone);
        // No-repeat schedules never get a follow-up run. Any other schedule gets the first
        // occurrence strictly after the finish time.
        if (isNoRepeat(parameters))
            return null;
        return nextAfter(parameters, finished, zone);
    }

    private static Parameters parameters(MScheduler scheduler) {
        if (scheduler == null)
            throw new IllegalArgumentException("scheduler is required");
        // AJ_DateNextRun is read only when the model reports a non-negative column index for it;
        // otherwise no fixed time applies.
        Object fixed = scheduler.get_ColumnIndex("AJ_DateNextRun") >= 0
                ? scheduler.get_Value("AJ_DateNextRun") : null;
        return new Parameters(
                scheduler.getScheduleType(),
                scheduler.getFrequencyType(),
                scheduler.getFrequency(),
                scheduler.getWeekDay(),
                scheduler.getMonthDay(),
                scheduler.getCronPattern(),
                scheduler.getDateNextRun(),
                scheduler.getDateLastRun(),
                fixed);
    }

    /**
     * "C" uses cron, "W" weekday and "M" month day. Any other value, null included, falls through
     * to the frequency rules.
     */
    private static Timestamp nextAfter(
            Parameters p, Timestamp boundary, ZoneId zone) {
        if ("C".equals(p.scheduleType))
            return cronAfter(p.cronPattern, boundary, zone);
        if ("W".equals(p.scheduleType))
            return weekdayAfter(p, boundary, zone);
        if ("M".equals(p.scheduleType))
            return monthDayAfter(p, boundary, zone);
        return frequencyAfter(p, boundary, zone);
    }

    private static Timestamp cronAfter(
            String pattern, Timestamp boundary, ZoneId zone) {
        if (pattern == null || !SchedulingPattern.validate(pattern))
            throw new IllegalArgumentException(
                    "Invalid cron scheduling pattern: " + pattern);
        // The predictor starts from the boundary's milliseconds, and setting the time zone makes
        // the pattern fields match wall-clock time in the given zone.
        Predictor predictor = new Predictor(pattern, boundary.getTime());
        predictor.setTimeZone(TimeZone.getTimeZone(zone));
        return new Timestamp(predictor.nextMatchingTime());
    }

    private static Timestamp weekdayAfter(
            Parameters p, Timestamp boundary, ZoneId zone) {
        // The weekday must be a string "1" to "7", mapped through DayOfWeek.of, so "1" is Monday.
        DayOfWeek target = parseWeekDay(p.weekDay);
        ZonedDateTime limit = local(boundary, zone);
        LocalTime time = occurrenceTime(p, limit.toLocalTime(), zone);
        LocalDate date = limit.toLocalDate();
        // The loop covers eight dates, so a target day that is today but whose time has passed
        // resolves to the same weekday next week. Example: target Monday, boundary Monday 10:00,
        // time 09:00; day 0 is not after the boundary, so day 7 returns next Monday 09:00.
        for (int days = 0; days <= 7; days++) {
            LocalDate candidateDate = date.plusDays(days);
            if (candidateDate.getDayOfWeek() == target) {
                ZonedDateTime candidate = ZonedDateTime.of(
                        candidateDate, time, zone);
                if (candidate.toInstant().isAfter(limit.toInstant()))
                    return timestamp(candidate);
            }
        }
        throw new IllegalStateException("Unable to calculate weekday occurrence");
    }

    private static Timestamp monthDayAfter(
            Parameters p, Timestamp boundary, ZoneId zone) {
        ZonedDateTime limit = local(boundary, zone);
        LocalTime time = occurrenceTime(p, limit.toLocalTime(), zone);
        YearMonth month = YearMonth.from(limit);
        // An explicit monthDay above zero wins. Otherwise the anchor's day is used, and without an
        // anchor the boundary's own day.
        int requestedDay = p.monthDay > 0
                ? p.monthDay : anchorDay(p, limit.getDayOfMonth(), zone);
        for (int offset = 0; offset <= 1; offset++) {
            YearMonth candidateMonth = month.plusMonths(offset);
            // The day is clamped to the month length. Example: requested day 31 with boundary
            // April 30 12:00 and time 09:00; April 30 09:00 is not after the boundary, so May 31
            // 09:00 is returned.
            LocalDate date = candidateMonth.atDay(Math.min(
                    requestedDay, candidateMonth.lengthOfMonth()));
            ZonedDateTime candidate = ZonedDateTime.of(date, time, zone);
            if (candidate.toInstant().isAfter(limit.toInstant()))
                return timestamp(candidate);
        }
        throw new IllegalStateException("Unable to calculate month-day occurrence");
    }

    private static Timestamp frequencyAfter(
            Parameters p, Timestamp boundary, ZoneId zone) {
        // A null frequency type counts as daily.
        String type = p.frequencyType == null ? "D" : p.frequencyType;
        // For no-repeat: a future anchor is returned first; otherwise the fixed time today, or
        // tomorrow if it has passed; otherwise one millisecond after the boundary.
        if ("X".equals(type)) {
            Timestamp anchor = anchor(p);
            if (anchor != null && anchor.after(boundary))
                return anchor;
            LocalTime fixed = fixedTime(p.fixedTime);
            if (fixed != null) {
                ZonedDateTime limit = local(boundary, zone);
                ZonedDateTime candidate = ZonedDateTime.of(
                        limit.toLocalDate(), fixed, zone);
                if (!candidate.toInstant().isAfter(limit.toInstant()))
                    candidate = candidate.plusDays(1);
                return timestamp(candidate);
            }
            return new Timestamp(boundary.getTime() + 1L);
        }

        // A frequency below 1 is treated as 1.
        int amount = Math.max(1, p.frequency);
        if ("S".equals(type))
            return durationAfter(p, boundary, Duration.ofSeconds(amount), zone);
        if ("M".equals(type))
            return durationAfter(p, boundary, Duration.ofMinutes(amount), zone);
        // Hourly steps that are whole days, with a fixed time, are counted as calendar days, so
        // the fixed wall-clock time holds across offset changes instead of moving with a pure
        // duration. Example: 48 hours becomes 2 days.
        if ("H".equals(type) && fixedTime(p.fixedTime) != null &&
                amount >= 24 && amount % 24 == 0)
            return calendarFrequencyAfter(p, boundary, zone, amount / 24, 0);
        if ("H".equals(type))
            return durationAfter(p, boundary, Duration.ofHours(amount), zone);

        // Unknown types count as daily. Example: "Q" with frequency 2 gives 6 months, and "B" with
        // 1 gives 14 days.
        int months = 0;
        int days = 0;
        if ("D".equals(type))
            days = amount;
        else if ("B".equals(type))
            days = 14 * amount;
        else if ("W".equals(type))
            days = 7 * amount;
        else if ("N".equals(type))
            months = amount;
        else if ("Q".equals(type))
            months = 3 * amount;
        else if ("Y".equals(type))
            months = 12 * amount;
        else
            days = amount;
        return calendarFrequencyAfter(p, boundary, zone, days, months);
    }

    private static Timestamp durationAfter(
            Parameters p, Timestamp boundary, Duration interval, ZoneId zone) {
        Timestamp anchor = anchor(p);
        LocalTime fixed = fixedTime(p.fixedTime);
        // With no stored anchor, today's fixed time in the zone becomes the grid origin.
        if (anchor == null && fixed != null) {
            anchor = timestamp(ZonedDateTime.of(
                    local(boundary, zone).toLocalDate(), fixed, zone));
        }
        // With neither an anchor nor a fixed time, the interval is simply added to the boundary.
        if (anchor == null)
            return new Timestamp(boundary.getTime() + interval.toMillis());
        long step = interval.toMillis();
        long elapsed = boundary.getTime() - anchor.getTime();
        if (elapsed < 0)
            return anchor;
        // floorDiv plus one picks the first grid point strictly after the boundary. Example:
        // anchor 10:00, 15-minute step, boundary 10:40: elapsed 40 gives 2 jumps plus 1, so 10:45.
        // A boundary of exactly 10:30 also gives 10:45. The exact math methods throw
        // ArithmeticException on overflow.
        long jumps = Math.floorDiv(elapsed, step) + 1L;
        return new Timestamp(Math.addExact(
                anchor.getTime(), Math.multiplyExact(jumps, step)));
    }

    private static Timestamp calendarFrequencyAfter(
            Parameters p, Timestamp boundary, ZoneId zone,
            int days, int months) {
        ZonedDateTime limit = local(boundary, zone);
        Timestamp anchorTimestamp = anchor(p);
        LocalTime fixed = fixedTime(p.fixedTime);
        // Without an anchor, today's fixed time is used if still ahead; otherwise it moves by one
        // period. Example: daily at 08:00 with boundary 09:00 gives tomorrow 08:00. With no fixed
        // time, the boundary itself moves by one period and keeps its time of day.
        if (anchorTimestamp == null) {
            if (fixed != null) {
                ZonedDateTime candidate = ZonedDateTime.of(
                        limit.toLocalDate(), fixed, zone);
                if (candidate.toInstant().isAfter(limit.toInstant()))
                    return timestamp(candidate);
                return timestamp(months > 0
                        ? candidate.plusMonths(months) : candidate.plusDays(days));
            }
            return timestamp(months > 0
                    ? limit.plusMonths(months) : limit.plusDays(days));
        }

        ZonedDateTime anchor = local(anchorTimestamp, zone);
        // A fixed time overrides the anchor's own time of day.
        LocalTime time = fixed != null ? fixed : anchor.toLocalTime();
        LocalDate anchorDate = anchor.toLocalDate();
        // A future anchor keeps its date but takes the chosen time, which can differ from the
        // anchor's time when a fixed time is set.
        if (anchor.toInstant().isAfter(limit.toInstant()))
            return timestamp(ZonedDateTime.of(anchorDate, time, zone));

        if (days > 0) {
            // Example: anchor March 1 09:00, every 7 days, boundary March 16 10:00. Elapsed is 15
            // days, which gives 2 jumps, so March 15 09:00. That is not after the boundary, so
            // March 22 09:00 is returned.
            long elapsedDays = ChronoUnit.DAYS.between(
                    anchorDate, limit.toLocalDate());
            long jumps = Math.max(0L, Math.floorDiv(elapsedDays, days));
            LocalDate date = anchorDate.plusDays(jumps * days);
            ZonedDateTime candidate = ZonedDateTime.of(date, time, zone);
            if (!candidate.toInstant().isAfter(limit.toInstant()))
                candidate = ZonedDateTime.of(date.plusDays(days), time, zone);
            return timestamp(candidate);
        }

        // Months are counted between calendar months, ignoring the day. Example: anchor January
        // 31, monthly, boundary February 20: 1 jump gives the end of February, which is after the
        // boundary.
        long elapsedMonths = ChronoUnit.MONTHS.between(
                YearMonth.from(anchorDate), YearMonth.from(limit));
        long jumps = Math.max(0L, Math.floorDiv(elapsedMonths, months));
        ZonedDateTime candidate = monthlyCandidate(
                anchorDate, time, months, jumps, zone);
        if (!candidate.toInstant().isAfter(limit.toInstant()))
            candidate = monthlyCandidate(
                    anchorDate, time, months, jumps + 1L, zone);
        return timestamp(candidate);
    }

    private static ZonedDateTime monthlyCandidate(
            LocalDate anchor, LocalTime time, int stepMonths,
            long jumps, ZoneId zone) {
        YearMonth month = YearMonth.from(anchor).plusMonths(
                Math.multiplyExact(stepMonths, jumps));
        // An anchor on its month's last day stays on month end, so April 30 leads to May 31. Other
        // days are clamped, so January 30 leads to February 28 in a non-leap year.
        boolean anchoredAtMonthEnd = anchor.getDayOfMonth() == YearMonth.from(
                anchor).lengthOfMonth();
        LocalDate date = month.atDay(anchoredAtMonthEnd
                ? month.lengthOfMonth()
                : Math.min(anchor.getDayOfMonth(), month.lengthOfMonth()));
        return ZonedDateTime.of(date, time, zone);
    }

    private static Timestamp anchor(Parameters p) {
        // The stored next run date serves as the recurrence anchor.
        return copy(p.dateNextRun);
    }

    /**
     * Time of day comes from the fixed time first, then from the anchor, and otherwise from the
     * fallback, which callers pass as the boundary's time.
     */
    private static LocalTime occurrenceTime(
            Parameters p, LocalTime fallback, ZoneId zone) {
        LocalTime fixed = fixedTime(p.fixedTime);
        if (fixed != null)
            return fixed;
        Timestamp anchor = anchor(p);
        // The anchor's time of day is read in the zone argument.
        return anchor == null ? fallback : local(anchor, zone).toLocalTime();
    }

    /**
     * The fallback passed by monthDayAfter is the boundary's day of month.
     */
    private static int anchorDay(Parameters p, int fallback, ZoneId zone) {
        Timestamp anchor = anchor(p);
        // Like the time, the anchor's day of month is read in the zone argument.
        return anchor == null
                ? fallback : local(anchor, zone).getDayOfMonth();
    }

    /**
     * A Timestamp's time of day is read through toLocalDateTime, which uses the JVM default zone.
     * The result is then combined with the zone argument. Strings are trimmed, and a blank string
     * means no fixed time.
     */
    private static LocalTime fixedTime(Object value) {
        if (value == null)
            return null;
        if (value instanceof Time)
            return ((Time) value).toLocalTime();
        if (value instanceof Timestamp)
            return ((Timestamp) value).toLocalDateTime().toLocalTime();
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.length() == 0)
                return null;
            try {
                // Accepts ISO local times such as "09:30" or "09:30:15".
                return LocalTime.parse(text);
            } catch (DateTimeParseException timeFailure) {
                // Falls back to the JDBC timestamp format.
                try {
                    return Timestamp.valueOf(text).toLocalDateTime().toLocalTime();
                } catch (IllegalArgumentException timestampFailure) {
                    throw new IllegalArgumentException(
                            "Invalid AJ_DateNextRun time: " + text,
                            timestampFailure);
                }
            }
        }
        throw new IllegalArgumentException(
                "Unsupported AJ_DateNextRun value: " + value.getClass().getName());
    }

    /**
     * A null or non-numeric value makes parseInt throw. That is caught here, so it fails with the
     * same exception as an out-of-range number.
     */
    private static DayOfWeek parseWeekDay(String value) {
        try {
            int day = Integer.parseInt(value);
            if (day >= 1 && day <= 7)
                return DayOfWeek.of(day);
        } catch (RuntimeException ignored) {
            // Normalized by the common error below.
        }
        throw new IllegalArgumentException("Invalid scheduler weekday: " + value);
    }

    /**
     * Because && binds tighter than ||, this reads as: schedule type null or "F", and either daily
     * type with frequency 1 or less, or hourly with exactly 24.
     */
    private static boolean isEveryDay(Parameters p) {
        return (p.scheduleType == null || "F".equals(p.scheduleType)) &&
                ((p.frequencyType == null || "D".equals(p.frequencyType)) &&
                        Math.max(1, p.frequency) == 1 ||
                        "H".equals(p.frequencyType) && p.frequency == 24);
    }

    /**
     * True only for no-repeat schedules that already have a last run.
     */
    private static boolean completedNoRepeat(Parameters p) {
        return isNoRepeat(p) && p.dateLastRun != null;
    }

    private static boolean isNoRepeat(Parameters p) {
        return "X".equals(p.frequencyType);
    }

    private static ZonedDateTime local(Timestamp value, ZoneId zone) {
        return value.toInstant().atZone(zone);
    }

    private static Timestamp timestamp(ZonedDateTime value) {
        return Timestamp.from(value.toInstant());
    }

    private static Timestamp copy(Timestamp value) {
        return value == null ? null : new Timestamp(value.getTime());
    }

    private static void requireInputs(
            Parameters p, Timestamp boundary, ZoneId zone) {
        if (p == null || boundary == null || zone == null)
            throw new IllegalArgumentException(
                    "parameters, boundary and zone are required");
    }
}
