/*
 * Lists directory contents through a File subtype T, with subclasses supplying instance creation
 * and the open, getNext and close listing steps. Every factory overload reduces its input to an
 * absolute path string and passes it to the abstract single-argument newFileInstance. Shortcuts
 * are kept in a map keyed by absolute path, and the root is always included. Files sort by
 * absolute path.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

abstract class ListDirectory<T extends File> implements Comparator<T> {

    /**
     * Keyed by absolute path, so adding a second file with the same path replaces the first.
     */
    private HashMap<String,T> shortcutMap = new HashMap<>();

    public abstract T newFileInstance(String pathName);

    public T newFileInstance(String parentDirectoryPath, String pathName) {
        return newFileInstance(new File(parentDirectoryPath,pathName).getAbsolutePath());
    }

    public T newFileInstance(T parentDirectory, String pathName) {
        return newFileInstance(new File(parentDirectory,pathName).getAbsolutePath());
    }

    public T newFileInstance(T otherFile) {
        return newFileInstance(otherFile.getAbsolutePath());
    }

    public T getRoot() {
        return newFileInstance("/");
    }

    public T getParentFile(T child) {
        // A file with no parent, such as the root, yields null instead of a new instance.
        if (child.getParentFile() != null) {
            return newFileInstance(child.getParentFile().getAbsolutePath());
        }
        else {
            return null;
        }
    }

    @Override
    public int compare(T file1, T file2) {
        // Plain string order on absolute paths, so "/a/b" sorts before "/b" because 'a' precedes
        // 'b'.
        return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
    }

    public void getShortcuts(List<T> result) {
        result.clear();

        // The root is put back on every call, so "/" is returned even after removeShortcut removed
        // it.
        shortcutMap.put("/",getRoot());
        for (File file : shortcutMap.values()) {
            result.add((T)file);
        }
        // Sorting uses this class's compare, giving absolute-path order and placing "/" first.
        Collections.sort(result,this);
    }

    public void addShortcut(T file) {
        // removeShortcut depends on this same key, so it works with any instance whose absolute
        // path matches.
        shortcutMap.put(file.getAbsolutePath(),file);
    }

    public void addShortcut(String pathName) {
        addShortcut(newFileInstance(pathName));
    }

    public void removeShortcut(T file) {
        shortcutMap.remove(file.getAbsolutePath());
    }

    public abstract boolean open(T directory);

    public abstract void close();

    public abstract T getNext();

    public boolean isDirectory(T file) {
        return file.isDirectory();
    }

    public boolean isFile(T file) {
        return file.isFile();
    }

    public boolean isHidden(T file) {
        return file.isHidden();
    }

    public boolean exists(T file) {
        return file.exists();
    }

}
