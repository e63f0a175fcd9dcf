/*
 * Contract for an owner that archive code can close and whose window it can reach.
 */
package com.zalrorel.message;

import java.awt.Window;

public interface ArchiveOwner {
  void close();

  Window getWindow();
}
