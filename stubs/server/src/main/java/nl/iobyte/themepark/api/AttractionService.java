// Stand-in for ThemePark's attraction service: the ids of the park's attractions.
package nl.iobyte.themepark.api;

import java.util.List;

public class AttractionService {

    private final List<String> attractions;

    public AttractionService(List<String> attractions) {
        this.attractions = attractions;
    }

    public boolean hasAttraction(String id) {
        return attractions.contains(id);
    }
}
