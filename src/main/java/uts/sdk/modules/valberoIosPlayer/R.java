package uts.sdk.modules.valberoIosPlayer;

// 空的占位 R 类。
public final class R {
  private R() {
  }
}
