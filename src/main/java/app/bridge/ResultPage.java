/*
 * A ChannelRegistrar built from the given list and tagged with a Labels spec.
 */
package app.bridge;

import java.util.List;

import channel.ChannelRegistrar;

public final class ResultPage extends ChannelRegistrar {
  public final Labels spec;

  public ResultPage(Labels spec, List list) {
    super(list);
    this.spec = spec;
  }

}
