package com.cyteto.helios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Virtual tool that signals the agent has finished and provides the final result.
 */
public class DoneTool implements Tool {

    static final String NAME = "done";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Signal that you have finished and provide the final result. " +
               "Call this when you have all information needed and your answer is ready. " +
               "Pass the complete final answer as the 'result' parameter.";
    }

    @Override
    public List<ToolParam> getParameters() {
        List<ToolParam> params = new ArrayList<>();
        params.add(new ToolParam("result", ToolParamType.STRING, "The complete final answer"));
        return params;
    }

    @Override
    public String execute(Map<String, String> params, ToolContext toolContext) {
        return params.getOrDefault("result", "");
    }
}
