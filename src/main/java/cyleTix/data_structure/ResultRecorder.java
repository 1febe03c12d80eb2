/*
 * Holds simulation results in static collections shared across the process. resetResult swaps in
 * fresh empty collections, so references taken earlier keep the old contents.
 */
package cyleTix.data_structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.architecture.Tuple;

public class ResultRecorder {

    public static List<SimulationResult> PEresult = new ArrayList<>(0);
    public static Map<Tuple<String, String>, SimulationResult> scheduleResult = new HashMap<>();


    public static void resetResult(){
        scheduleResult = new HashMap<>();
        PEresult = new ArrayList<>();
    }

}
