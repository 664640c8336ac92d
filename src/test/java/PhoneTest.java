import org.junit.After;

/** Each test gets a fresh run of the game, stopped after it. */
public abstract class PhoneTest {
    Phone phone = Phone.fresh();

    @After
    public void close() {
        phone.close();
    }
}
