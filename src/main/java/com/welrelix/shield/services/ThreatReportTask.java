package com.welrelix.shield.services;

import android.content.Context;

import com.welrelix.shield.detection.FraudPatternMatcher;

import java.util.List;

/**
 * Runs one threat report off the caller's thread; the constructor chosen fixes which reporter
 * method runs.
 */
public final class ThreatReportTask implements Runnable {
    // 0: single detection report, otherwise a report of a list
    public final int mode;
    public final Context context;
    public final String userId;
    public final String source;
    /**
     * Holds either a DetectionResult or a List depending on mode, and run casts it accordingly.
     */
    public final Object payload;
    public final String note;

    public ThreatReportTask(Context context, String userId, String source, FraudPatternMatcher.DetectionResult payload, String note) {
        this.mode = 0;
        this.context = context;
        this.userId = userId;
        this.source = source;
        this.payload = payload;
        this.note = note;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.mode != 0) {
            String source = this.source;
            String note = this.note;
            // Note the argument order differs from the single report: the list comes before source
            // and note.
            ThreatReporter.reportDetections(this.context, this.userId, (List) this.payload, source, note);
            return;
        }
        ThreatReporter.reportDetection(this.context, this.userId, this.source, (FraudPatternMatcher.DetectionResult) this.payload, this.note);
    }

    /**
     * source and note come after the list here, the reverse of the single-result constructor.
     */
    public ThreatReportTask(Context context, String userId, List payload, String source, String note) {
        this.mode = 1;
        this.context = context;
        this.userId = userId;
        this.payload = payload;
        this.source = source;
        this.note = note;
    }
}
