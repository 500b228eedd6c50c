package app.connnect.diagnostics;

public final class R {
  private R() {}
}
