import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** One short test a job of ../shared/jobs.md, through the MIDlet started in its host from the built JAR. */
public class JobsIT {
    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertEquals(Arrays.asList("1 - Introdução e Testemunhas", "2 - 1 Néfi", "3 - 2 Néfi", "4 - Jacó", "5 - Enos",
                "6 - Jarom", "7 - Ômni", "8 - Palavras de Mórmon", "9 - Mosias", "0 - Alma", "Livro de Mórmon"), phone.lines());
        assertEquals("Livro de Mórmon", phone.title());
        assertTrue(phone.softKeys().containsAll(Arrays.asList("Sair", "Opções")));
    }
}
