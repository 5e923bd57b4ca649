/**
 * Listens to the progress of the loads made by HttpCacheLoader.
 */
public interface DataListener {

    /** Called while a load runs; (-1, -1) when it has ended. */
    void progressChanged(int current, int total);
}
