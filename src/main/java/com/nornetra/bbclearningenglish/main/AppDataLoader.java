package com.nornetra.bbclearningenglish.main;

import com.nornetra.bbclearningenglish.util.ParseRecord;

/**
 * Holds the record that DetailActivity shows; list screens set it just before opening the screen.
 */
public class AppDataLoader {

    private static final AppDataLoader INSTANCE = new AppDataLoader();

    private ParseRecord record;

    private AppDataLoader() {
    }

    public static AppDataLoader getInstance() {
        return INSTANCE;
    }

    public void setRecord(ParseRecord record) {
        this.record = record;
    }

    /**
     * The last record set, or null if none was.
     */
    public ParseRecord getRecord() {
        return record;
    }
}
