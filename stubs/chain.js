// Stand-in for the chain node behind eth-node.bsc: a local ganache node on 127.0.0.1:8545 (chain id
// 1337) with the stand-in contracts of contracts.sol deployed from a fixed, publicly known test
// account and seeded from chain-seed.json before the port opens.
const fs = require('fs');
const path = require('path');
const ganache = require('ganache');
const solc = require('solc');

const ACCOUNT_KEY = '0x4f3edf983ac636a65a842ce7c78d9aa706d3b113bce9c46f30d7d21715b23b1d';
const ACCOUNT = '0x90f8bf6a479f320ead074411a4b0e7944ea8c9c1';
const SUPPLY = 10n ** 27n;

function compile() {
  const input = {
    language: 'Solidity',
    sources: { 'contracts.sol': { content: fs.readFileSync(path.join(__dirname, 'contracts.sol'), 'utf8') } },
    // ganache 7.9.2 has no PUSH0, so no shanghai bytecode
    settings: { evmVersion: 'paris', outputSelection: { '*': { '*': ['evm.bytecode.object'] } } },
  };
  const output = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (output.errors || []).filter((e) => e.severity === 'error');
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join('\n'));
  return output.contracts['contracts.sol'];
}

const word = (value) => BigInt(value).toString(16).padStart(64, '0');
const selector = (provider, signature) =>
  provider.request({ method: 'web3_sha3', params: ['0x' + Buffer.from(signature).toString('hex')] })
    .then((hash) => hash.slice(2, 10));

async function send(provider, to, data) {
  const hash = await provider.request({ method: 'eth_sendTransaction', params: [{ from: ACCOUNT, to, data, gas: '0x4c4b40' }] });
  const receipt = await provider.request({ method: 'eth_getTransactionReceipt', params: [hash] });
  if (receipt.status !== '0x1') throw new Error('transaction failed: ' + hash);
  return receipt;
}

async function main() {
  const contracts = compile();
  const server = ganache.server({
    wallet: { accounts: [{ secretKey: ACCOUNT_KEY, balance: '0x' + (10n ** 24n).toString(16) }] },
    chain: { chainId: 1337, hardfork: 'shanghai' },
    miner: { instamine: 'eager' },
    logging: { quiet: true },
  });
  const provider = server.provider;

  const deploy = async (name, args = '') =>
    (await send(provider, undefined, '0x' + contracts[name].evm.bytecode.object + args)).contractAddress;
  const og = await deploy('OgNft');
  const land = await deploy('LandNft');
  const vault = await deploy('VaultToken', word(SUPPLY));

  const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'chain-seed.json'), 'utf8'));
  const mint = await selector(provider, 'mint(address,uint256)');
  for (const { to, tokenId } of seed.mints) {
    await send(provider, og, '0x' + mint + word(to) + word(tokenId));
  }
  const setRedeemed = await selector(provider, 'setRedeemed(address,bool)');
  for (const account of seed.redeemed) {
    await send(provider, land, '0x' + setRedeemed + word(account) + word(1));
  }

  await server.listen(8545, '127.0.0.1');
  console.log(`chain stand-in on 127.0.0.1:8545: OG NFT ${og}, land ${land}, vault token ${vault}`);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
