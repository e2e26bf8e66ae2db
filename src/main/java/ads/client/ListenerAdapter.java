package ads.client;

/**
 * An adapter that forwards ad lifecycle events to the wrapped listener,
 * if there is one.
 */
public final class ListenerAdapter extends g1_2 {
  private final i1.l_2 listener;

  public ListenerAdapter(i1.l_2 listener) {
    this.listener = listener;
  }

  /**
   * Event names differ between the two sides (b→a, c→d, d→b, e→e). Keep this mapping when changing
   * either side.
   */
  @Override
  public void b() {
    if (listener != null) {
      listener.a();
    }
  }

  @Override
  public void c() {
    if (listener != null) {
      listener.d();
    }
  }

  @Override
  public void d() {
    if (listener != null) {
      listener.b();
    }
  }

  @Override
  public void e() {
    if (listener != null) {
      listener.e();
    }
  }

  @Override
  public void s0(AdResponseParcel parcel) {
    if (listener != null) {
      // parcel must be non-null whenever a listener is set.
      listener.c(parcel.buildCauseInfo());
    }
  }
}
