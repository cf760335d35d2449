package custom;

// The game's order
public class BoilerplateMain {
	public String sGameOrderId;
	public String sServerId;
	public String sServerName;
	public String sCharacterId;
	public String sInGameName;
	public String sGoodsName;
	public String sReference;
	// "1" sends the payment to the ads URL
	public String isURLAds = "0";
}
