package com.brisalio.autour;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The search index: a text file with one word a line, "word id id ...". A node is a line's number,
 * counted from 0.
 */
public class FullTextSearch {
    private final File file;
    private List<String> lines;

    public FullTextSearch(File file) {
        this.file = file;
    }

    /** The index is read once, at the first search. */
    private List<String> lines() throws IOException {
        if (lines == null) {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        }
        return lines;
    }

    /**
     * Replaces the contents of nodes with the lines whose word equals keyword, or starts with it
     * when prefix is true.
     */
    public void getNodesForKeyword(List<Integer> nodes, String keyword, boolean prefix) throws IOException {
        nodes.clear();
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            String word = lines.get(i).split(" ", 2)[0];
            if (prefix ? word.startsWith(keyword) : word.equals(keyword)) {
                nodes.add(i);
            }
        }
    }

    /**
     * Replaces the contents of results with the ids on the node's line.
     */
    public void getResultsForNode(List<Long> results, int node) throws IOException {
        results.clear();
        String[] parts = lines().get(node).trim().split(" +");
        for (int i = 1; i < parts.length; i++) {
            results.add(Long.parseLong(parts[i]));
        }
    }
}
