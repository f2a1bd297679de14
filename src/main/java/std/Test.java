/*
 * Runs a smoke check of the std helpers. Two Lang.matchTrace calls must give the expected
 * booleans, or a RuntimeException is thrown. An ok Result is then passed through match, matchR and
 * an ifOk/ifErr chain. It ends by sleeping one second and printing "apply".
 */
package std;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Test {
	public static void main(String[] args) {
		helloWorld();
	}

	public static void helloWorld() {
		// The check requires true: a plain Exception is not an IOException, so the unmatched
		// handler is expected to decide.
		if (!Lang.matchTrace(new Exception(),
				Lang.unmatched(o -> true),
				Lang.is(IOException.class, e -> false)))
			throw new RuntimeException("logic broken");

		// An IOException that is not a FileNotFoundException must reach the IOException case and
		// its false.
		if (Lang.matchTrace(new IOException(),
				Lang.unmatched(o -> true),
				Lang.is(FileNotFoundException.class, fee -> true),
				Lang.is(IOException.class, e -> false)))
			throw new RuntimeException("logic broken");

		Result<String, Integer> okResult = Result.ok("hallo");
		final Result<String, Blub> res = okResult.match(str -> {
			Lang.println("got res {}", str);
			return Result.ok("");
		}, code -> {
			return Result.err(Blub.bla);
		});
		// Both branches may return any common type, here a float; with this ok result f is 1.
		final float f = okResult.match(str -> {
			Lang.println("got res {}", str);
			return 1f;
		}, code -> {
			return 2f;
		});

		okResult.matchR(str -> {
			Lang.println("got res {}", str);
			return Result.ok("");
		}, code -> {
			return Result.err(Blub.bla);
		});
		okResult.match(str -> {
			Lang.println("got res {}", str);
			return Result.ok("");
		});

		okResult.ifOk(str -> {
			Lang.println("got res {}", str);
			return Result.ok("");
		}).ifErr(code -> {
			if (code != 0) {
				return Result.ok("yippie");
			} else {
				return Result.err(Blub.bla);
			}
		});

		try {
			Thread.sleep(1000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		Lang.println("apply");
	}

	private enum Blub {
		bla
	}
}
