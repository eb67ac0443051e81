// Process the command line arguments and check for any errors.

scale = 1.0                    // default scaling factor
gridsize = 20.0                // default spacing of grid points
turingBlank = "\$\\boxvoid\$"  // blank symbol for Turing machines
blank = "\$\\lambda\$"         // blank symbol for other machines

// CliBuilder derives the long options and the usage text from these declarations, so the help
// output stays in step with the accepted flags.
cmdLine = new CliBuilder(usage: "JFlap2TikZ [-g] [-h] [-r] [-s scale] [-z size] filename")
cmdLine.h(longOpt: "help", "Show usage information and quit")
cmdLine.g(longOpt: "grid", "Round positions so that they are on a grid")
cmdLine.z(longOpt: "gridsize", args: 1, "Set the spacing of the grid (default is ${gridsize})")
cmdLine.s(longOpt: "scale", args: 1, "1 pixel in JFlap = scale points in LaTeX (default is ${scale})")
cmdLine.r(longOpt: "rotate", "rotate labels along edges")

// parse returns a falsy result when the arguments cannot be parsed, which ends the run with status
// 1.
options = cmdLine.parse(args)
if (! options) {
    System.exit(1)
}
if (options.h) {
    cmdLine.usage()
    System.exit(0)
}

grid = false
if (options.g) {
    grid = true
}
try {
    // Giving a grid size also turns on snapping, even without the grid flag.
    if (options.z) {
        gridsize = Double.valueOf(options.z)
        grid = true
        // A zero or negative size is sent through the same catch as unparseable text, so both give
        // one error message and exit status 2.
        if (gridsize <= 0) {
            throw new NumberFormatException()
        }
    }
} catch (NumberFormatException ex) {
    System.err.println("error: gridsize must be a positive number")
    cmdLine.usage()
    System.exit(2)
}
try {
    if (options.s) {
        scale = Double.valueOf(options.s)
        if (scale <= 0) {
            throw new NumberFormatException()
        }
    }
} catch (NumberFormatException ex) {
    System.err.println("error: scale must be a positive number")
    cmdLine.usage()
    System.exit(2)
}
// Exactly one input file is required; any other count prints usage and exits with status 3.
if (options.arguments().size() != 1) {
    cmdLine.usage()
    System.exit(3)
}
try {
    body = new File(options.arguments()[0]).text
} catch (IOException ex) {
    System.err.println("error: unable to read ${options.arguments()[0]}")
    System.exit(4)
}

// Parse the JFLAP file (which is stored in XML format).

try {
    structure = new XmlParser().parseText(body)
} catch (Exception ex) {
    System.err.println("error: parsing XML")
    System.exit(5)
}
// The machine kind decides the label format of every transition built below.
type = structure.type.text()
if (type != "fa" && type != "pda" && type != "turing") {
    println("error: unsupported machine type --- only FAs, PDAs and Turing machines can be converted")
    System.exit(6)
}
try {
    // A missing or non-numeric tapes element falls back to one tape; the count later sets the
    // label box width.
    tapes = Integer.valueOf(structure.tapes.text())
} catch (Exception ex) {
    tapes = 1
}
automaton = structure.automaton
// Some files wrap states and transitions in an automaton element, while others keep them at the
// root, so the root is used when the wrapper is absent.
if (! automaton) {
    automaton = structure
}



// Output the boilerplate at the beginning of the LaTeX file.

println(
"""\\documentclass{article}
\\usepackage{tikz}
\\usetikzlibrary{automata,positioning}${type == "turing" ? "\n\\usepackage{mathabx}\n" : ""}
\\usepackage[graphics,tightpage,active,pdftex]{preview}
\\setlength{\\PreviewBorder}{5pt}
\\PreviewEnvironment{tikzpicture}
\\begin{document}
\\begin{tikzpicture}[>=latex, shorten >=1pt${options.r ? "" : ", auto"}]""")

// Convert the states and transitions.

statePosition = [:]
// Positions are stored by state id so that the rotated-label branch can later compare the
// horizontal order of edge endpoints.
automaton.state.each {
    x = Double.valueOf(it.x.text()) * scale
    y = -Double.valueOf(it.y.text()) * scale    // Y is inverted in LaTeX.
    if (grid) {
        // Example: with scale 1 and grid size 20, an x of 53 becomes round(2.65) × 20 = 60.
        x = Math.round(x / gridsize) * gridsize
        y = Math.round(y / gridsize) * gridsize
    }
    statePosition[it.@id] = [x, y]
    println("  \\draw (${x}pt, ${y}pt)" +
            "node[state${it.initial ? ", initial, initial text =" : ""}" +
            "${it.get("final") ? ", accepting" : ""}]" +
            "(${fixText(it.@id)}){\$q_{${fixText(it.@id)}}\$};")
}

doubleEdges = [:]
edgeLabels = [:]
automaton.transition.each {
    orderedKey = [it.from.text(), it.to.text()]
    // When the reverse edge was already seen and this is not a self-loop, the order-independent
    // key is flagged so that both directions bend and do not overlap.
    if (edgeLabels.get([it.to.text(), it.from.text()]) && it.to.text() != it.from.text()) {
        doubleEdges.put(makeKey(it.from.text(), it.to.text()), true)
    }
    readSymbol = fixText(it.read.text())
    if (! readSymbol ) {
        readSymbol = blank
    }
    if (type == "pda") {
        popSymbol = fixText(it.pop.text())
        if ( ! popSymbol ) {
            popSymbol = blank
        }
        pushSymbol = fixText(it.push.text())
        if ( ! pushSymbol ) {
            pushSymbol = blank
        }
    }
    if (type == "turing") {
        readSymbols = []
        // Turing transitions repeat read, write and move once per tape, and the three lists are
        // paired by index; an empty symbol shows as the box blank.
        it.read.each { readSymbols << (it.text() ? fixText(it.text()) : turingBlank) }
        writeSymbols = []
        it.write.each { writeSymbols << (it.text() ? fixText(it.text()) : turingBlank) }
        moves = []
        it.move.each { moves << fixText(it.text()) }
    }
    if (type == "fa") {
        label = readSymbol
    } else if (type == "pda") {
        label = "${readSymbol}, ${popSymbol}; ${pushSymbol}"
    } else if (type == "turing") {
        label = []
        readSymbols.eachWithIndex { read, i -> label << "${read} : ${writeSymbols[i]}, ${moves[i]}" }
        label = label.join("\$|\$")
    }
    
    // Labels are grouped per ordered state pair so that parallel transitions share one drawn edge.
    oldLabel = edgeLabels.get(orderedKey)
    if (oldLabel) {
        oldLabel << label
    } else {
        edgeLabels.put(orderedKey, [label])
    }
}
edgeLabels.each {
    if (type == "fa") {
        label = it.value.join(", ")
    } else {
        // Non-FA labels are stacked with LaTeX line breaks; FA symbols stay on one line, separated
        // by commas.
        label = it.value.join("\\\\ ")
    }
    nodeOptions = []
    if (type != "fa" && it.value.size() > 1) {
        // A stacked label needs a fixed text width for the line breaks to apply, and it grows by
        // 2cm per tape.
        nodeOptions << "text width=${tapes*2}cm,text centered"
    }
    if (options.r && it.key[0] != it.key[1]) {
        nodeOptions << "sloped"
        // A left-to-right edge puts its label above the line, and any other direction puts it
        // below.
        if (statePosition[it.key[0]][0] < statePosition[it.key[1]][0]) {
            nodeOptions << "anchor=south"
        } else {
            nodeOptions << "anchor=north"
        }
    }
    if (nodeOptions.size() > 0) {
        nodeOptions = "[" + nodeOptions.join(",") + "]"
    } else {
        nodeOptions = ""
    }
    println("  \\path[->] (${it.key[0]}) edge" +
            (it.key[0] == it.key[1] ? "[loop above]" : "") +
            (doubleEdges.get(makeKey(it.key[0], it.key[1])) ? "[bend left]" : "") +
            " node${nodeOptions}" +
            "{${label}}(${it.key[1]});")
}

println(
"""\\end{tikzpicture}
\\end{document}""")

// Escape characters that have a special meaning in LaTeX.

String fixText(String text) {
    if (text) {
        // One pass, so that the dollar signs put in for a backslash or a tilde are not escaped again.
        // Each other special character is prefixed with a backslash, so "a_b" becomes "a\_b".
        text = text.replaceAll("[\\\\~\$%^&_#{}]") {
            it == "\\" ? "\$\\backslash\$" : it == "~" ? "\$\\sim\$" : "\\" + it
        }
    }
    return text
}

// Make the key of a hash table by concatenating two strings in alphabetical order.

String makeKey(String a, String b) {
    // Because the arguments are sorted, makeKey("q2", "q1") and makeKey("q1", "q2") both give
    // "q1,q2", which lets either direction find the double-edge flag.
    return (a < b ? "${a},${b}" : "${b},${a}")
}
