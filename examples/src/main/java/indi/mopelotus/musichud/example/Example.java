package indi.mopelotus.musichud.example;

import java.util.Arrays;

/**
 * The host's part: boots the mod through its entry points in the stand-in host and lets a user
 * drive each job from the command line.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String step = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (step) {
            default -> System.out.println("usage: Example <step> [args...]");
        }
    }
}
