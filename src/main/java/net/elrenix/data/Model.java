/*
 * Gson fills in the file path and a list of snapshot items. Each item holds the text, its
 * timestamp and an md5 string, and items compare by numeric timestamp.
 */
package net.elrenix.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The code history of one source file (Gson model): its path and its snapshots, oldest first.
 */
public class Model {
    private String file;
    /**
     * Starts empty, so a model made with the no-argument constructor, or read from JSON that has
     * no list, still has a list to add to.
     */
    private List<Item> list = new ArrayList<>();

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public List<Item> getList() {
        return list;
    }

    public void setList(List<Item> list) {
        this.list = list;
    }

    public static class Item implements Comparable<Item> {
        private String data;
        /** Milliseconds, as a decimal string. */
        private String timestamp;
        private String md5 = "";

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        @Override
        public int compareTo(Item other) {
            // Compares as numbers, not strings, so "999" sorts before "1000", which string order
            // would reverse. A null or non-numeric timestamp throws NumberFormatException.
            return Long.compare(Long.parseLong(timestamp), Long.parseLong(other.timestamp));
        }
    }
}
