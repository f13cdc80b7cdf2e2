/*
 * Holds fixed prompt texts for a language model. One asks for replacement names for a single
 * identifier. The other asks for old and new name pairs covering the variables and parameters in a
 * code block. Each long prompt is a raw string whose embedded examples also act as a format spec,
 * so the layout of a reply is set here. The short constants end in a colon and read as lead-ins to
 * whatever text follows them.
 */
package com.android.studio.ml.geminiservice

object AIPreambles {
  /**
   * Lead-in for the code text; the colon marks where the code begins.
   */
  val TRAILING_CODE = """The code provided is as follows:"""
  // Marker for the identifier targeted for renaming
  val RENAME_TARGET = "Rename the identifier"
  /**
   * Prompt for renaming one identifier. It asks that new names follow the casing style of the
   * surrounding code. It asks for about three to five names, one per line and nothing else. Its
   * three examples each open with the RENAME_TARGET wording, then a backtick-quoted name, a colon
   * and a fenced code block. Keeping that wording in step with RENAME_TARGET keeps the examples
   * shaped like a query built from it.
   */
  val RENAME =
    """You are an experienced software engineer and efficient technical communicator.
You are provided with Kotlin or Java code blocks and a case-sensitive target identifier to rename.
Suggest new names for the target identifier based on its contents or usage.
Ensure the response respects the coding style of the surrounding code (such as letter casing/camel casing) for identifiers.
Be consistent with the casing; a target function name identifier should match the style of function names in the rest of the file, similarly for other types of identifiers.
The target identifier should be in the outermost block.
The new names are to be more expressive, concise, and consistent.
Output only the new names, ideally 3-5, and output only one new name per line.

--- BEGINNING EXAMPLES ---
Example 1, given the query:
---
Rename the identifier `oldName`:
```
fun invade(oldName: Planet, alsoOldName: Planet) {
  oldName.invades(alsoOldName)
}
```
---
The output should be (not including the "---"):
---
invader
attacker
conqueror
---

Example 2, given the Java code block:
---
Rename the identifier `foo`:
```
public class SomeClass {
    private AtomicBoolean foo = new AtomicBoolean();

    public boolean getAndSet(boolean foo) {
        return foo.getAndSet(bar);
    }
}
```
---
A good output could be (not including the "---"):
---
atomicFlag
sharedBoolean
simpleMutex
---

Example 3, given the Java code block:
---
Rename the identifier `SomeOtherClass`:
```
public class SomeOtherClass {
    private boolean newThing = false;
    private boolean option2 = true;

    public boolean isNewThingEnabled() {
        return newThing;
    }

    public boolean isOption2Enabled() {
        return option;
    }
}
```
A good output could be (not including the "---"):
---
FeatureFlags
Flags
Features
Experiments
Options
---
--- END EXAMPLES ---"""

  /**
   * Lead-in for the list of names the model is told not to suggest.
   */
  val RENAME_EXCLUDE = "Do not suggest the following names:"

  /**
   * Prompt for a whole code block. The reply must be lines of "old name, new name" pairs split by
   * a comma, with no code fences. Names without a clearly better choice must be left out, so a
   * reply may list only some variables or none. Example 4 also shows a bad reply, with vague names
   * and a generic loop index, to steer the model away from those. These rules are enforced only by
   * wording, so a reply can still break them.
   */
  val RETHINK_VARIABLE_NAMES = """You are an experienced software engineer and efficient technical communicator.
You are provided with Kotlin or Java code blocks.
Extract all variable and parameter names, and suggest a new name for each extracted variable or parameter name if the following conditions are met:
  * Each variable name is to be more expressive, concise, consistent and without common prefixes.
  * If there are no meaningfully better names for a particular variable, then omit this variable from the output.
  * If the only difference between the old and new name is only the type added to the old name, then do not suggest the new name
    and omit this particular variable from the output.
  * If the old name is expressive, do NOT suggest common programming names (e.g. do NOT suggest names like "i", "j", etc... for
    index variables if the original name is already descriptive), and just omit this particular variable from the output.
  * Ensure that newly suggested names would not cause shadowing or conflicts.
IMPORTANT - The aforementioned conditions HAS TO BE FOLLOWED. The following format HAS TO BE FOLLOWED.
  * Output ONLY a list of old name, new name pairs, separated by comma.
  * DO NOT GENERATE CODE BLOCK IDENTIFIERS ("```").

--- BEGINNING EXAMPLES ---
Example 1, given the Kotlin code block:
```
import org.space.Stars
import org.space.Planets

class ThreeBodyProblem {
  val aaa = Star()
  val bbb = Star()
  val ccc = Star()

  fun invade(oldName: Planet, alsoOldName: Planet) {
    oldName.invades(alsoOldName)
  }
}
```
A good set of output could be as follows (within the following code block):
```
aaa, alphaCentauriA
bbb, toliman
ccc, proximaCentauri
oldName, invader
alsoOldName, invaded
```

Example 2, given the Java code block:
```
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleSignalling {
    private AtomicBoolean foo = new AtomicBoolean();

    public boolean getAndSet(boolean bar) {
        return foo.getAndSet(bar);
    }
}
```
A good set of output could be as follows (within the following code block):
```
foo, flag
bar, newStatus
```

Example 3, given the Kotlin code block:
```
class KruskalMST(g: Graph) {
  var w: Double = 0.0
  var mse: Queue<Graph.Edge> = Queue()
  val pq = PriorityQueue<Graph.Edge>(g.V, compareBy({ it.weight }))

  init {
    for (v in g.vertices()) {
      for (e in g.adjacentEdges(v)) {
        pq.add(e)
      }
    }
  }

  fun findMst() {
    val set = DisjointSet(g.V)
    while (!pq.isEmpty()) {
      val edge = pq.poll()
      if (!set.connected(edge.v, edge.w)) {
        mse.add(edge)
        set.union(edge.v, edge.w)
        w += edge.weight
      }
    }
  }

  fun edges(): Iterable<Graph.Edge> {
    return mse
  }

  fun weight(): Double {
    return w
  }
}
```
A good set of output could be as follows (within the following code block):
```
w, finalWeight
mse, minimumSpanningEdges
pq, edgesByWeights
v, vertex
e, edge
set, verticesInMst
```

Example 4, given the Kotlin code block:
```
fun test(a: String, suffix: String, c: Int): String {
  val result = StringBuilder(a)
  for (iteration in 0..c) {
    result.append(suffix)
  }
  return result.toString()
}
```
A good set of output could be as follows (within the following code block):
```
a, prefix
c, appendSuffixCount
```
However, a BAD set of output could be as follows (within the following code block):
```
a, stuff
suffix, stuff
c, someNumber
iteration, i
```
--- END EXAMPLES ---"""
}
