package unnamed;

public interface Refreshable
{
  public void refresh();
}
