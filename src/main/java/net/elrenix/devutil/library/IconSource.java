package net.elrenix.devutil.library;

/** A downloadable icon set, kept in its own folder. */
public interface IconSource {
    /** The folder's name; also the key its recorded version is kept under. */
    String getDirName();
}
