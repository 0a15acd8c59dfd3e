package unnamed;

public interface StateHost {
}
