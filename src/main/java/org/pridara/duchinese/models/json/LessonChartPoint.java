/*
 * One point of a lesson chart: a date plus a count per CoreWord level. Every JSON field other than
 * date is taken as a level label, and each level is written back out as its own field.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.pridara.duchinese.models.CoreWord;

public class LessonChartPoint
{
    final private Date date;
    final private Map<CoreWord.Level, Integer> levels = new HashMap<>();

    @JsonCreator
    public LessonChartPoint(@JsonProperty("date") Date date) {
        this.date = date;
    }

    @JsonProperty("date")
    public Date getDate() {
        return date;
    }

    @JsonAnyGetter
    public Map<CoreWord.Level, Integer> getLevels() {
        return levels;
    }

    /**
     * Labels are parsed with CoreWord.Level.parse, and counts for labels that parse to the same
     * level are added. For example, two such labels with 3 and 2 store 5.
     */
    @JsonAnySetter
    public void setLevel(String label, int count) {
        CoreWord.Level level = CoreWord.Level.parse(label);
        if (levels.get(level) != null) {
            count += levels.get(level);
            levels.put(level, count);
        } else {
            levels.put(level, count);
        }
    }
}
