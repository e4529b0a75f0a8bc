package jetbrains.ocelot.mapper.core;

/**
 * Keeps something in step while its mapper is attached.
 */
public interface Synchronizer {
  void attach();

  /**
   * Mapper calls this once per detachRoot, after attach.
   */
  void detach();
}
