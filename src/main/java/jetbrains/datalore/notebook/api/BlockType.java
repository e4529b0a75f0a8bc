/*
 * Enumerates block kinds: markdown, Python, and everything else as OTHER.
 */
package jetbrains.datalore.notebook.api;

public enum BlockType {
  MARKDOWN,
  PYTHON,
  OTHER,
}
