/*
 * Checks a 12-character code by XOR-ing its first 8 hex digits with the first 8 of the stored id
 * and with its last 4 digits written twice. It then seeds Random with that value and requires the
 * first draw, printed as 4 hex digits, to equal those last 4. When it matches, bits of the same
 * seed choose the reward type and the count, GameData grants the reward, and the code is recorded
 * as used. Malformed hex and mismatches both end in the same "Incorrect gift code!" toast.
 */
package app.core;

import app.bait.GameData;

import app.cards.AppUtils;

import android.util.SparseArray;

import com.galleto.gms.activities.MainActivity;

import java.util.Random;

/** Validates a 12-character gift code against the stored advertising id and grants its reward. */
public abstract class GiftCodeRedeemer {
    public static void redeemGiftCode(String raw) {
        if (raw == null || raw.length() != 12) {
            DialogHelper.showToast("Incorrect gift code!");
            return;
        }

        // Upper-cased before the used check and before markCodeUsed, so the same code typed in a
        // different case counts as already used.
        String code = AppUtils.toUpperLocale(raw);
        if (GameData.isCodeUsed(code)) {
            DialogHelper.showToast("Gift code already used!");
            return;
        }

        try {
            String advId = AppPrefs.getAdvId();
            // Non-hex characters throw NumberFormatException, which the catch below turns into the
            // "incorrect" toast.
            long prefix = Long.parseLong(advId.substring(0, 8), 16);
            long codePrefix = Long.parseLong(code.substring(0, 8), 16);
            String suffix = code.substring(8);
            // Repeating the suffix spreads its 4 digits over 32 bits: "1A2B" becomes 0x1A2B1A2B.
            long expectedSuffix = Long.parseLong(suffix + suffix, 16);

            // The seed carries the reward type (bits 24..31) and the count (bits 16..23)
            long seed = prefix ^ codePrefix ^ expectedSuffix;
            // nextInt gives 0..99999, and the mask keeps the low 16 bits so the value fits in 4
            // hex digits; for example 70000 becomes 4464 and prints as "1170", and %04X zero-pads
            // small values such as 255 to "00FF".
            String expected = String.format("%04X", (int)(0xFFFF & new Random(seed).nextInt(100_000)));

            if (!suffix.equalsIgnoreCase(expected)) {
                DialogHelper.showToast("Incorrect gift code!");
                return;
            }

            // For example, seed 0x0305ABCD gives count 5 and reward id 3, which is SHINY_CHARM;
            // each field can range from 0 to 255.
            int count = (int)((seed >> 16) & 0xFF);
            int rewardId = (int)((seed >> 24) & 0xFF);

            GiftReward reward = GiftReward.fromCode(rewardId);
            // Reward ids with no enum entry, anything from 0x0B to 0xFF, are rejected like a bad
            // checksum.
            if (reward == null) {
                DialogHelper.showToast("Incorrect gift code!");
                return;
            }

            String title = null;
            switch (reward) {
                case COINS_500:
                    title = "Coins";
                    // The multiplied value also goes into the toast, so a count of 5 grants and
                    // shows 2500 coins.
                    count *= 500;
                    GameData.addCoins(count);
                    MainActivity.updateBallCount();
                    break;
                case LUCKY_EGG:
                    title = "Lucky Egg";
                    GameData.addItem(title, count);
                    break;
                case ITEM_CHARM:
                    title = "Item Charm";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case SHINY_CHARM:
                    title = "Shiny Charm";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case SHINY_HEX:
                    title = "Shiny Hex";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case DEX_ASSISTANT:
                    title = "Dex Assistant";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case LEGENDARY_CHARM:
                    title = "Legendary Charm";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case LEGENDARY_BAIT:
                    title = "Legendary Bait";
                    GameData.addItemWithFlag(title, count, true);
                    break;
                case BADGE_HIDER:
                    title = "Badge Hider";
                    // Only sets a flag and ignores count, but the toast below still prints count.
                    GameData.setFlag("badgehider");
                    break;
                case RECALL_WHISTLE:
                    title = "Recall Whistle";
                    GameData.addItemWithFlag(title, count, false);
                    break;
                case GEN_SELECTOR:
                    title = "Gen Selector";
                    GameData.addItemWithFlag(title, count, false);
                    break;
            }

            // The code is recorded only after a successful grant, so a rejected code can be
            // entered again.
            GameData.markCodeUsed(code);
            DialogHelper.showToast("Received reward: " + title + " x" + count);
        } catch (NumberFormatException e) {
            DialogHelper.showToast("Incorrect gift code!");
        }
    }

    /**
     * Maps the reward byte taken from the seed to a reward type.
     */
    public enum GiftReward {
        COINS_500(0x00),
        LUCKY_EGG(0x01),
        ITEM_CHARM(0x02),
        SHINY_CHARM(0x03),
        DEX_ASSISTANT(0x04),
        LEGENDARY_CHARM(0x05),
        LEGENDARY_BAIT(0x06),
        BADGE_HIDER(0x07),
        RECALL_WHISTLE(0x08),
        GEN_SELECTOR(0x09),
        SHINY_HEX(0x0A);

        private int code;
        private static SparseArray<GiftReward> valueMap = new SparseArray<GiftReward>();

        GiftReward(int code) { this.code = code; }
        static {
            // Fills the lookup once when the enum class is initialised, so fromCode works for
            // every constant declared above.
            for (GiftReward r : values()) valueMap.put(r.code, r);
        }

        public static GiftReward fromCode(int code) {
            return valueMap.get(code);
        }
    }
}
