/*
 * Turns five driving-speed counts into one-decimal percentage strings, with the rounding remainder
 * pushed onto one bucket so the shares add up to 100.0 when the total is nonzero. The constructor
 * only stores the counts and their total. The first call to any percent getter runs recalculate,
 * which fills a map keyed by bucket name that every later getter reads.
 */
package com.landazo.dassistance.database;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpeedDistribution {
    /**
     * Guards the lazy calculation; nothing resets it, so percentages are computed at most once per
     * object.
     */
    private boolean calculated;

    private int total;
    private List<SpeedBucket> buckets;
    private Map<String, String> percentages;

    private class SpeedBucket {
        String name;
        int count;

        SpeedBucket(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    public SpeedDistribution(int idle_cnt, int high_cnt, int low_cnt, int normal_cnt, int eco_cnt) {
        percentages = new LinkedHashMap<>();
        buckets = new ArrayList<>();
        buckets.add(new SpeedBucket("idle", idle_cnt));
        buckets.add(new SpeedBucket("high", high_cnt));
        buckets.add(new SpeedBucket("low", low_cnt));
        buckets.add(new SpeedBucket("normal", normal_cnt));
        buckets.add(new SpeedBucket("eco", eco_cnt));

        total = idle_cnt + high_cnt + low_cnt + normal_cnt + eco_cnt;

        calculated = false;
    }

    // Rounds each share to one decimal; the rounding remainder goes to the last (largest) bucket.
    private void recalculate() {
        // With no samples every bucket reports "0.0" and the list is left unsorted.
        if (total == 0) {
            for (SpeedBucket bucket : buckets) {
                percentages.put(bucket.name, "0.0");
            }
        } else {
            // Ascending count order puts the largest bucket last so the remainder lands on it; the
            // sort also reorders buckets, so toString lists them in count order once a getter has
            // run and in constructor order before.
            Collections.sort(buckets, COUNT_ORDER);
            float p = 100.0f;
            for (int i = 0; i < buckets.size(); ++i) {
                SpeedBucket bucket = buckets.get(i);
                float r = (float) (bucket.count * 100) / total;
                // The zero checks only skip rounding a value that is already zero.
                if (r != 0.0f) r = Math.round(r * 10) / 10.f;
                p -= r;
                if (p != 0.0f) p = Math.round(p * 10) / 10.f;
                // For idle 2, high 3, low 4 and the rest 0 (total 9): 22.2 and 33.3 leave p at
                // 44.5, low rounds to 44.4 leaving p at 0.1, so low becomes 44.5 and the shares
                // add to 100.0.
                if (i == buckets.size() - 1 && p != 0.0f) r = Math.round((r + p) * 10) / 10.f;
                percentages.put(bucket.name, String.valueOf(r));
            }
        }
        calculated = true;
    }

    private static final Comparator<SpeedBucket> COUNT_ORDER = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int compareCount(SpeedBucket sb1, SpeedBucket sb2) {
            return (sb1.count <= sb2.count ? -1 : 1);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareCount((SpeedBucket) o1, (SpeedBucket) o2);
        }
    };

    public String getIdlePercent() {
        if(!calculated) recalculate();
        return percentages.get("idle");
    }
    public String getHighPercent() {
        if(!calculated) recalculate();
        return percentages.get("high");
    }
    public String getLowPercent() {
        if(!calculated) recalculate();
        return percentages.get("low");
    }
    public String getNormalPercent() {
        if(!calculated) recalculate();
        return percentages.get("normal");
    }
    public String getEcoPercent() {
        if(!calculated) recalculate();
        return percentages.get("eco");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(SpeedBucket bucket : buckets) {
            sb.append(" ").append(bucket.name).append(":").append(bucket.count).append(" ");
        }
        sb.append("]");
        return sb.toString();
    }
}
