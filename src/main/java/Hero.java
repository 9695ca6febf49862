/**
 * The player's ship. extra is its health; lives count down, and the bomb and beam state ride
 * along with it.
 */
public class Hero extends Sprite {

	public byte lives;
	public int bombs; // bombs in stock, at most 3
	public int bombTimer; // frames since the bomb went off
	public boolean bombActive;
	public boolean firing; // the beam (shot type 0) is out

	public Hero(GameCanvas canvas) {
		super(canvas, null);
	}
}
