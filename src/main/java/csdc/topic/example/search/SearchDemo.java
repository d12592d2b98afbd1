package csdc.topic.example.search;

import java.io.IOException;

public class SearchDemo {

    /**
     * Has an empty body, so running it does nothing.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
    }
}
